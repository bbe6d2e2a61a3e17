package com.draletra.ui.main

/** Labels of the main scaffold; the tab labels are the tabs' titles. */
object MainLabels {
    val tabPlanVsFact = Tab.PLAN.title
    val tabClients = Tab.CLIENTS.title
    val tabAddClient = Tab.ADD_CLIENT.title
    val tabFinance = Tab.FINANCE.title
    val tabProfile = Tab.PROFILE.title
    const val logout = "Вийти"
    const val cancel = "Скасувати"
}
