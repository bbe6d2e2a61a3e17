/*
 * Enumerates the tabs, each holding a fixed Ukrainian title; declaration order sets each tab's
 * ordinal.
 */
package com.draletra.ui.main

enum class Tab(val title: String) {
    PLAN("План"),
    CLIENTS("Клієнти"),
    ADD_CLIENT("Додати"),
    FINANCE("Оплата"),
    PROFILE("Профіль"),
}
