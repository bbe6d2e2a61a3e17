/*
 * Renders a specialist's day plan and keeps it current. It builds a SpecialistPlanViewModel from
 * the stored auth, collects its UI state, and refreshes lightly every 15 s and on each resume.
 * Pending notification opens are passed into the view model, and the matching consumed callback is
 * called after each one. When a highlight is set, the screen waits for that booking to appear in
 * the day's slots and scrolls the lazy list to it. Local state (bookingDetail, createForSlot) and
 * view-model state (pendingMark) decide which dialog shows over the list.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.draletra.PendingBookingOpen
import com.draletra.PendingSanctionOpen
import com.draletra.data.auth.AuthStorage
import com.draletra.data.model.Booking
import com.draletra.data.model.TimeSlot
import com.draletra.data.repository.SpecialistPlanRepositoryImpl
import com.draletra.ui.theme.DraletraColors
import kotlinx.coroutines.delay

/**
 * Each pending value is handled by a LaunchedEffect keyed on that value. A new non-null value
 * forwards it once, and the same value twice in a row does not relaunch the effect.
 */
@Composable
fun SpecialistDailyPlanScreen(
    onLogout: () -> Unit = {},
    onSessionExpired: () -> Unit = {},
    pendingBooking: PendingBookingOpen? = null,
    onPendingBookingConsumed: () -> Unit = {},
    pendingSanction: PendingSanctionOpen? = null,
    onPendingSanctionConsumed: () -> Unit = {},
    pendingHighlight: PendingBookingOpen? = null,
    onPendingHighlightConsumed: () -> Unit = {},
    onOpenProfile: () -> Unit = {}
) {
    val context = LocalContext.current
    // Remembered, so AuthStorage.get runs once while this composable stays in composition rather
    // than on every recomposition.
    val auth = remember { AuthStorage.get(context) }
    // viewModel() calls the factory only when no SpecialistPlanViewModel exists yet for the
    // current owner. After that, the repository built from the first auth is reused.
    val viewModel: SpecialistPlanViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a SpecialistPlanViewModel, so the
            // cast holds only when that is the type requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SpecialistPlanViewModel(SpecialistPlanRepositoryImpl(auth)) as T
            }
        }
    )

    val uiState by viewModel.uiState.collectAsState()
    // While this is non-null, BookingDetailDialog is shown. It is set by taps on the banner, a
    // request or a slot's booking, or by uiState.pendingBookingDetail.
    var bookingDetail by remember { mutableStateOf<Booking?>(null) }
    // While this is non-null, CreateBookingDialog is shown for that slot. It is set by tapping a
    // slot.
    var createForSlot by remember { mutableStateOf<TimeSlot?>(null) }
    val listState = rememberLazyListState()

    // Re-runs whenever the flag changes but acts only when it becomes true.
    LaunchedEffect(uiState.sessionExpired) {
        if (uiState.sessionExpired) onSessionExpired()
    }

    // Live-оновлення: легке опитування кожні 15 с.
    LaunchedEffect(Unit) {
        // The first refreshLight runs at once, then every 15,000 ms. The loop ends only when the
        // effect is cancelled as the screen leaves composition.
        while (true) {
            viewModel.refreshLight()
            delay(15_000)
        }
    }

    // Свіжість на відкритті / поверненні з фону.
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Keyed on the owner, so the observer moves to a new owner if it changes. ON_RESUME also fires
    // on first open, so this refresh can overlap with the polling loop's first call.
    DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                viewModel.refreshLight()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a dead screen from receiving lifecycle events.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Тап по пушу → відкриваємо потрібну дату й бронювання.
    LaunchedEffect(pendingBooking) {
        // The view model is told first, then the caller is asked to clear the pending value.
        pendingBooking?.let { open ->
            viewModel.openBookingByNotification(open.date, open.bookingId)
            onPendingBookingConsumed()
        }
    }
    LaunchedEffect(pendingSanction) {
        pendingSanction?.let { open ->
            viewModel.openCancellationByNotification(open.date)
            onPendingSanctionConsumed()
        }
    }
    LaunchedEffect(pendingHighlight) {
        pendingHighlight?.let { open ->
            viewModel.openHighlightByNotification(open.date, open.bookingId)
            onPendingHighlightConsumed()
        }
    }

    // Чекаємо, поки потрібний день з'явиться у списку (до 14 спроб по 300 мс),
    // тоді скролимо до брони.
    LaunchedEffect(uiState.highlightBookingId) {
        // A null id ends the effect. Because it is keyed on the id, clearing it with
        // consumeHighlight relaunches this block, which then returns here.
        val id = uiState.highlightBookingId ?: return@LaunchedEffect
        // Gives up after 14 misses, about 4.2 s of waiting. In that case consumeHighlight is never
        // called and the id stays set.
        for (attempt in 0 until 14) {
            // uiState is a delegated State, so every attempt reads the latest schedule rather than
            // the one from launch.
            val schedule = uiState.daySchedule
            val idx = schedule?.slots?.indexOfFirst { it.booking?.id == id } ?: -1
            // The prefix must mirror the LazyColumn item order below. For example, with a banner
            // and 2 requests, base = 2 + 1 + (1 + 2) = 6, and slot index 4 scrolls to item 10.
            if (idx >= 0) {
                // стабільний префікс: календар + заголовок дня + (банер) + (запити)
                val base = 2 +
                    (if (uiState.pendingBanner != null) 1 else 0) +
                    (if (schedule!!.requests.isNotEmpty()) 1 + schedule.requests.size else 0)
                delay(250)
                // A failure from the scroll is swallowed, so the highlight is still consumed and
                // the loop stops.
                runCatching { listState.animateScrollToItem(maxOf(base + idx, 0)) }
                viewModel.consumeHighlight()
                break
            }
            delay(300)
        }
    }

    // Бронь, яку треба відкрити, — показуємо як при тапі на неї.
    LaunchedEffect(uiState.pendingBookingDetail) {
        // Copies the booking into local dialog state and clears it in the view model, so it opens
        // only once.
        uiState.pendingBookingDetail?.let {
            bookingDetail = it
            viewModel.clearPendingBookingDetail()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DraletraColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null or blank business name shows as a dash.
        SpecialistHeader(
            businessName = uiState.businessName.orEmpty().ifBlank { "—" },
            isLoading = uiState.isLoading,
            onOpenProfile = onOpenProfile,
            onLogout = onLogout
        )

        uiState.error?.let {
            Text(
                text = "Помилка: $it",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        // Items are emitted in a fixed order: calendar, day title, banner, requests header and
        // rows, slots or a placeholder, then cancellations. The highlight scroll offset depends on
        // this order.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            item(key = "calendar") {
                CalendarSection(viewModel = viewModel, uiState = uiState)
            }
            item(key = "day-title") {
                DayTitleSection(viewModel = viewModel, uiState = uiState)
            }
            // Банер запису, що очікує уваги.
            uiState.pendingBanner?.let { banner ->
                item(key = "pending-banner-${banner.id}") {
                    PendingBannerSection(
                        booking = banner,
                        uiState = uiState,
                        viewModel = viewModel,
                        context = context,
                        onClick = { bookingDetail = banner }
                    )
                }
            }
            // Запити на бронювання цього дня.
            uiState.daySchedule?.requests.orEmpty().let { requests ->
                if (requests.isNotEmpty()) {
                    item(key = "requests-header") { RequestsHeader() }
                    // Keys are prefixed so they cannot clash with other item keys. LazyColumn
                    // rejects duplicate keys, so request ids must be unique.
                    items(requests.size, key = { "req-${requests[it].id}" }) { i ->
                        RequestItem(requests[i]) { bookingDetail = requests[i] }
                    }
                }
            }
            // Copied into a local val so the when branches can smart-cast it.
            val schedule = uiState.daySchedule
            // Slot rows are keyed by their time string, so two slots with the same time would give
            // duplicate keys.
            when {
                schedule == null -> item {
                    NoScheduleSection(uiState = uiState)
                }
                schedule.slots.isEmpty() -> item {
                    NoSlotsSection()
                }
                else -> items(schedule.slots.size, key = { schedule.slots[it].time.toString() }) { i ->
                    SlotRow(
                        slot = schedule.slots[i],
                        viewModel = viewModel,
                        uiState = uiState,
                        onBookingClick = { bookingDetail = it },
                        onSlotClick = { createForSlot = schedule.slots[i] }
                    )
                }
            }
            // Скасування клієнтами цього дня.
            uiState.daySchedule?.cancellations.orEmpty().let { cancellations ->
                if (cancellations.isNotEmpty()) {
                    item(key = "cancellations-header") { CancellationsHeader() }
                    // Blocking passes the cancellation's phone together with its id, so the view
                    // model can tie the block to that entry.
                    items(cancellations.size, key = { "cancel-${cancellations[it].id}" }) { i ->
                        CancellationItem(
                            cancellation = cancellations[i],
                            onDismiss = { viewModel.dismissCancellation(cancellations[i].id) },
                            onBlock = { viewModel.blockFromCancellation(cancellations[i].phone, cancellations[i].id) }
                        )
                    }
                }
            }
        }
    }

    // Only available slot times are offered as new start times. For example, slots 10:00 (booked)
    // and 10:30 (free) give [10:30].
    bookingDetail?.let { selected ->
        val freeSlots = uiState.daySchedule?.slots.orEmpty().filter { it.available }.map { it.time }
        // Cancel closes the dialog at once. Save closes it only through the success callback, and
        // failures go to the dialog's own onError. Unchecked alsoConfirm is sent as null rather
        // than false.
        BookingDetailDialog(
            booking = selected,
            slotMinutes = uiState.slotMinutes,
            startOptions = freeSlots,
            onDismiss = { bookingDetail = null },
            onCall = {
                context.startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:${selected.phone}")))
            },
            onCancel = {
                viewModel.cancelBooking(selected.id)
                bookingDetail = null
            },
            onSave = { newDate, newTime, newDuration, alsoConfirm, newPurpose, newExtras, onError ->
                viewModel.updateBooking(
                    selected.id,
                    newDate,
                    newTime,
                    newDuration,
                    if (alsoConfirm) true else null,
                    newPurpose,
                    newExtras,
                    { bookingDetail = null },
                    onError
                )
            }
        )
    }

    // The slot time is formatted with HHMM before it is sent. The dialog stays open until
    // createBooking reports success.
    createForSlot?.let { slot ->
        CreateBookingDialog(
            slot = slot,
            defaultDurationMinutes = uiState.slotMinutes,
            slotMinutes = uiState.slotMinutes,
            onDismiss = { createForSlot = null },
            onSubmit = { name, phone, purpose, duration, extras, onError ->
                val timeStr = slot.time.format(HHMM)
                viewModel.createBooking(
                    time = timeStr,
                    durationMinutes = duration,
                    name = name,
                    phone = phone,
                    purpose = purpose,
                    extras = extras,
                    onSuccess = { createForSlot = null },
                    onError = onError
                )
            }
        )
    }

    // Діалог оцінки завершеної зустрічі; оцінка 0 знімає оцінку.
    uiState.pendingMark?.let { item ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { viewModel.dismissPendingMark() },
            confirmButton = {
                TextButton(onClick = { viewModel.markNoShow(item.id) }) {
                    Text("Не прийшов")
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissPendingMark() }) {
                    Text("Закрити")
                }
            },
            title = { Text("Зустріч завершена", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Shows the finished meeting's date using the DATE_LONG pattern.
                    Text(
                        text = item.date.format(DATE_LONG),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = DraletraColors.textPrimary
                    )
                    // The end time is the start time plus durationMinutes. For example, 14:30 with
                    // 45 minutes shows 14:30 – 15:15.
                    Text(
                        text = "🕐 ${item.time.format(HHMM)} – ${
                            item.time.plusMinutes(item.durationMinutes.toLong()).format(HHMM)
                        }",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = DraletraColors.textPrimary
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Falls back to the phone when the name is blank. The purpose is appended
                    // after a dot only when it is non-blank.
                    Text(
                        text = item.name.ifBlank { item.phone } +
                            (item.purpose?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = DraletraColors.textPrimary
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Keyed on item.id, so the stars reset to 0 for each new meeting instead of
                    // carrying over the previous pick.
                    var stars by remember(item.id) { mutableStateOf(0) }
                    // Every tap is sent straight to the view model. A positive count rates the
                    // meeting and 0 clears it, so no separate confirm step exists.
                    RatingStars(current = stars) { n ->
                        stars = n
                        if (n > 0) viewModel.rateMeeting(item.id, n)
                        else viewModel.clearMeeting(item.id)
                    }
                }
            }
        )
    }
}
