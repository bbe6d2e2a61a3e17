/*
 * Shows the client's three-tab shell with a bottom bar and decides which screen fills the body. It
 * keeps the current tab, the business being booked, a tab history and the registration status in
 * remembered state. An effect registers an anonymous client id once, then registers the device for
 * notifications. Until an id exists, the body shows nothing, or an error with a retry. Caller
 * flags such as openBookingsTab and startOnProfile act as one-shot requests, and each one is
 * acknowledged through its callback.
 */
package com.draletra.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage
import com.draletra.notifications.FcmRegistrar
import com.draletra.ui.theme.DraletraNavBar
import com.draletra.ui.theme.DraletraNavItem

/**
 * Client-side navigation shell (3 tabs): Businesses, Bookings, Profile.
 * Owns the bottom bar + the booking flow (opened from Businesses) + one-time anonymous
 * client registration.
 */
@Composable
fun ClientScaffold(
    onGoBusiness: () -> Unit,
    onLogout: () -> Unit = {},
    onCreateBusiness: () -> Unit = {},
    openBookingsTab: Boolean = false,
    onBookingsTabOpened: () -> Unit = {},
    openBookingKey: String? = null,
    onBookingKeyOpened: () -> Unit = {},
    startOnProfile: Boolean = false,
    onStartOnProfileConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one storage object; its clientId decides readiness and is
    // written by registration.
    val store = remember { ClientStorage.get(context) }
    // remember has no key, so startOnProfile is read only at first composition and later changes
    // are ignored.
    var tab by remember { mutableStateOf(if (startOnProfile) ClientTab.PROFILE else ClientTab.BUSINESSES) }
    // Business selected for booking.
    var bookingFor by remember { mutableStateOf<BookingTarget?>(null) }
    // Content stays blank until an anonymous client id exists, either already stored or freshly
    // registered. If registration fails, its error shows with a retry.
    var ready by remember { mutableStateOf(store.clientId != null) }
    var regError by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the registration effect, which is keyed on it.
    var regTry by remember { mutableIntStateOf(0) }

    // Runs once, letting the caller reset its start-on-profile flag.
    LaunchedEffect(Unit) { if (startOnProfile) onStartOnProfileConsumed() }

    // Switch to Bookings when requested by the caller.
    LaunchedEffect(openBookingsTab) {
        // The effect re-runs only when the flag's value changes, so the caller must reset it
        // through onBookingsTabOpened before a later request can fire again.
        if (openBookingsTab) { tab = ClientTab.BOOKINGS; onBookingsTabOpened() }
    }

    // Anonymous client identity (one-time) + register its device for notifications.
    LaunchedEffect(regTry) {
        // Registration is skipped once an id is stored. A failure leaves clientId null and is
        // shown until the retry.
        if (store.clientId == null) {
            try {
                // If register throws, clientId is not assigned and ready stays false.
                store.clientId = ClientApi(com.draletra.data.auth.ClientStorage.BASE_URL).register()
                ready = true
            } catch (e: Exception) {
                // stay not-ready
                regError = e.message ?: "Немає з'єднання з сервером"
            }
        }
        // Runs whenever an id exists, including one already stored at start, so each fresh
        // scaffold re-registers the device.
        if (store.clientId != null) FcmRegistrar.registerClient(context)
    }

    // Client navigation history — Back walks back to the previous tab visited.
    val tabHistory = remember { mutableStateListOf<ClientTab>() }
    // Tapping the current tab adds no history. For example, Businesses → Bookings → Profile leaves
    // the history as [BUSINESSES, BOOKINGS].
    fun goTab(t: ClientTab) { if (t != tab) { tabHistory.add(tab); tab = t } }

    // Back: close booking flow, then go to the previous tab, else Businesses (root).
    BackHandler(enabled = bookingFor != null || tabHistory.isNotEmpty() || tab != ClientTab.BUSINESSES) {
        when {
            bookingFor != null -> bookingFor = null
            // Pops the latest entry, so the history [BUSINESSES, BOOKINGS] returns to Bookings.
            // The else branch covers an empty history on a non-root tab, such as after
            // startOnProfile.
            tabHistory.isNotEmpty() -> tab = tabHistory.removeAt(tabHistory.lastIndex)
            else -> tab = ClientTab.BUSINESSES
        }
    }

    Scaffold(bottomBar = {
        DraletraNavBar {
            DraletraNavItem(
                selected = tab == ClientTab.BUSINESSES,
                onClick = { goTab(ClientTab.BUSINESSES); bookingFor = null },
                icon = Icons.Filled.Storefront,
                label = ClientTab.BUSINESSES.title,
            )
            DraletraNavItem(
                selected = tab == ClientTab.BOOKINGS,
                onClick = {
                    goTab(ClientTab.BOOKINGS)
                },
                icon = Icons.Filled.EventNote,
                label = ClientTab.BOOKINGS.title,
            )
            DraletraNavItem(
                selected = tab == ClientTab.PROFILE,
                onClick = { goTab(ClientTab.PROFILE) },
                icon = Icons.Filled.AccountCircle,
                label = ClientTab.PROFILE.title,
            )
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            // Order matters: not-ready hides every tab, and the booking case comes before plain
            // Businesses so that the booking screen replaces the list.
            when {
                !ready -> Column {
                    // A null error gives an empty column, for instance during the first attempt.
                    regError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                        // Clearing the error blanks the body while the rerun effect tries again.
                        TextButton(onClick = { regError = null; regTry++ }) { Text("Спробувати ще раз") }
                    }
                }
                tab == ClientTab.BUSINESSES && bookingFor != null -> {
                    val t = bookingFor!!
                    ClientBookingScreen(
                        slug = t.slug,
                        businessName = t.name,
                        blocked = t.blocked,
                        prefillPurpose = t.prefillPurpose,
                        onBack = { bookingFor = null },
                        onBooked = { bookingFor = null; tab = ClientTab.BOOKINGS; },
                    )
                }
                tab == ClientTab.BUSINESSES -> ClientBusinessesScreen { slug, name, blocked ->
                    bookingFor = BookingTarget(slug, name, blocked)
                }
                tab == ClientTab.BOOKINGS -> ClientBookingsScreen(
                    openBookingKey = openBookingKey,
                    onOpenBookingKeyConsumed = onBookingKeyOpened,
                ) { slug, name, reason ->
                    goTab(ClientTab.BUSINESSES)
                    bookingFor = BookingTarget(
                        slug, name, blocked = false, prefillPurpose = reason,
                    )
                }
                // Passes the caller's callbacks straight through.
                tab == ClientTab.PROFILE -> ClientProfileScreen(onGoBusiness, onLogout, onCreateBusiness)
            }
        }
    }
}
