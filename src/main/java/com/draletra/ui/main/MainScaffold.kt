/*
 * Hosts the signed-in specialist's main screen, a bottom navigation bar with five tabs whose
 * selected tab picks which screen fills the body. The current tab, a stack of earlier tabs, the
 * profile form-editor flag and the logout-dialog flag are all Compose state held here. The system
 * back button and the nav bar both act on that state. Pending booking, sanction and highlight
 * requests switch to the plan tab and are passed to its screen along with their consumed
 * callbacks. Logout from the plan screen goes through a confirmation dialog, while the profile
 * screen calls onLogout directly.
 */
package com.draletra.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draletra.PendingBookingOpen
import com.draletra.PendingInvoiceOpen
import com.draletra.PendingSanctionOpen
import com.draletra.ui.specialist.plan.SpecialistDailyPlanScreen
import com.draletra.ui.clients.ClientsScreen
import com.draletra.ui.payment.PaymentScreen
import com.draletra.ui.profile.ProfileScreen
import com.draletra.ui.theme.DraletraNavBar

@Composable
fun MainScaffold(
    onLogout: () -> Unit,
    onBusinessDeleted: () -> Unit = onLogout,
    onSessionExpired: () -> Unit = onLogout,
    pendingBooking: PendingBookingOpen? = null,
    onPendingBookingConsumed: () -> Unit = {},
    pendingSanction: PendingSanctionOpen? = null,
    onPendingSanctionConsumed: () -> Unit = {},
    pendingHighlight: PendingBookingOpen? = null,
    onPendingHighlightConsumed: () -> Unit = {},
    onSwitchToClient: () -> Unit = {},
    startOnProfile: Boolean = false,
    onStartConsumed: () -> Unit = {},
) {
    // Because of remember, startOnProfile only decides the first tab. Later changes to that
    // argument do not move the user.
    var tab by remember { mutableStateOf(if (startOnProfile) Tab.PROFILE else Tab.PLAN) }
    // Keyed on Unit, so this runs once after the first composition and tells the caller the start
    // request was used.
    LaunchedEffect(Unit) { if (startOnProfile) onStartConsumed() }
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Navigation history. Tab changes made through goTab push the previous tab here
    // so back returns to it.
    val tabHistory = remember { mutableStateListOf<Tab>() }

    // The form editor's open state is kept here rather than inside ProfileScreen so that back
    // handling and tab switching can close it.
    var showFormEditor by remember { mutableStateOf(false) }

    // Tapping the tab that is already selected does nothing, so repeated taps never stack
    // duplicates. For example, going from PLAN to CLIENTS to FINANCE leaves the history as [PLAN,
    // CLIENTS].
    fun goTab(t: Tab) {
        if (t != tab) {
            tabHistory += tab
            tab = t
        }
    }

    // A pending booking, sanction or highlight brings the user to PLAN.
    LaunchedEffect(pendingBooking) { if (pendingBooking != null) tab = Tab.PLAN }
    // Each effect is keyed on its request object, so it runs again whenever a new request arrives.
    // A null request does nothing. These effects set tab directly and do not add to the history.
    LaunchedEffect(pendingSanction) { if (pendingSanction != null) tab = Tab.PLAN }
    LaunchedEffect(pendingHighlight) { if (pendingHighlight != null) tab = Tab.PLAN }

    // Intercept system back when the form editor is open, history is non-empty or
    // we're on a non-PLAN tab. Close the form first, then pop history; PLAN is the fallback.
    BackHandler(enabled = showFormEditor || tabHistory.isNotEmpty() || tab != Tab.PLAN) {
        // Branch order matters: an open form editor takes the back press before any tab change
        // happens.
        when {
            showFormEditor -> showFormEditor = false
            // History is popped from the end, last in first out. With history [PLAN, CLIENTS] on
            // FINANCE, back goes to CLIENTS, then to PLAN, and then the handler is disabled.
            tabHistory.isNotEmpty() -> tab = tabHistory.removeAt(tabHistory.lastIndex)
            else -> tab = Tab.PLAN
        }
    }

    // The body Box takes the Scaffold padding so content is not drawn under the nav bar.
    Scaffold(
        // No top bar.
        bottomBar = {
            DraletraNavBar {
                // Switching tabs closes the form editor first.
                val onTab: (Tab) -> Unit = { t -> if (showFormEditor) showFormEditor = false; goTab(t) }
                // The leading item gets wider padding than the rest.
                DraletraNavBarItem(
                    selected = tab == Tab.PLAN,
                    onClick = { onTab(Tab.PLAN) },
                    label = MainLabels.tabPlanVsFact,
                    modifier = Modifier.padding(end = 20.dp, start = 40.dp),
                ) { sz -> IconPlan(sz) }
                // Each item is selected only when tab matches its own Tab value, so exactly one
                // item is highlighted.
                DraletraNavBarItem(
                    selected = tab == Tab.CLIENTS,
                    onClick = { onTab(Tab.CLIENTS) },
                    label = MainLabels.tabClients,
                    modifier = Modifier.padding(end = 12.dp),
                ) { sz -> IconClients(sz) }
                DraletraNavBarItem(
                    selected = tab == Tab.ADD_CLIENT,
                    onClick = { onTab(Tab.ADD_CLIENT) },
                    label = MainLabels.tabAddClient,
                    modifier = Modifier.padding(end = 12.dp),
                ) { sz -> IconPlus(sz) }
                DraletraNavBarItem(
                    selected = tab == Tab.FINANCE,
                    onClick = { onTab(Tab.FINANCE) },
                    label = MainLabels.tabFinance,
                    modifier = Modifier.padding(end = 12.dp),
                ) { sz -> IconFinance(sz) }
                DraletraNavBarItem(
                    selected = tab == Tab.PROFILE,
                    onClick = { onTab(Tab.PROFILE) },
                    label = MainLabels.tabProfile,
                ) { sz -> IconProfile(sz) }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only the screen for the selected tab is composed. Leaving a tab discards that
            // screen's remembered state.
            when (tab) {
                // The plan screen's logout request only opens the confirmation dialog below.
                Tab.PLAN -> SpecialistDailyPlanScreen(
                    onLogout = { showLogoutDialog = true },
                    onSessionExpired = onSessionExpired,
                    pendingBooking = pendingBooking,
                    onPendingBookingConsumed = onPendingBookingConsumed,
                    pendingSanction = pendingSanction,
                    onPendingSanctionConsumed = onPendingSanctionConsumed,
                    pendingHighlight = pendingHighlight,
                    onPendingHighlightConsumed = onPendingHighlightConsumed,
                )
                // Back from clients goes straight to PLAN without using or clearing the tab
                // history.
                Tab.CLIENTS -> ClientsScreen(
                    onBack = { tab = Tab.PLAN },
                    modifier = Modifier,
                    onSessionExpired = onSessionExpired,
                )
                Tab.ADD_CLIENT -> AddClientScreen()
                // The booking id is passed to the plan tab through the shared PendingInvoiceOpen
                // holder, not as a parameter, and then the tab switches to PLAN.
                Tab.FINANCE -> PaymentScreen(
                    onSessionExpired = onSessionExpired,
                    onOpenBooking = { bookingId ->
                        PendingInvoiceOpen.bookingId = bookingId
                        tab = Tab.PLAN
                    },
                )
                // The Profile tab asks before logging out itself, and a deleted business signs
                // out at once, so both go straight to onLogout.
                Tab.PROFILE -> ProfileScreen(
                    onLogout = onLogout,
                    onBack = { tab = Tab.PLAN },
                    formEditorOpen = showFormEditor,
                    onFormEditorOpenChanged = { showFormEditor = it },
                    onSwitchToClient = onSwitchToClient,
                    onSessionExpired = onSessionExpired,
                )
            }
        }
    }

    // The dialog sits outside the Scaffold, so it can appear over any tab. Dismissing it or
    // pressing cancel only hides it. Confirming hides it first and then calls onLogout.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = { TextButton(onClick = { showLogoutDialog = false; onLogout() }) { Text(MainLabels.logout) } },
            dismissButton = { TextButton(onClick = { showLogoutDialog = false }) { Text(MainLabels.cancel) } },
            title = { Text(MainLabels.logout) },
        )
    }
}
