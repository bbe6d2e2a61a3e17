/*
 * Shows the client's bookings in Compose: it loads bookings and cancellations from the API, sorts
 * them into upcoming, recently past and archived groups, and opens the detail, review and global
 * reminder dialogs. The top-level reload parses the JSON response and writes both lists into
 * MutableState holders. ClientBookingsScreen creates those holders and passes the same holder
 * objects to helper actions, so every writer updates one shared set of lists. The screen loads on
 * entry, refreshes silently every 15 seconds and reacts to ON_RESUME. RemindersControls saves
 * reminder defaults automatically after a 500 ms pause, skipping the values it starts with.
 */
package com.draletra.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage
import com.draletra.ui.settings.TimeField
import com.draletra.ui.theme.DraletraColors
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Короткий діапазон часу візиту: «початок–кінець». */
fun timeRangeShort(time: String, durationMinutes: Int): String {
    // A blank time gives an empty label. A zero or negative duration returns the start time alone,
    // with no range.
    if (time.isBlank()) return ""
    if (durationMinutes <= 0) return time
    // Example: "09:30" with 90 gives "09:30–11:00". LocalTime wraps at midnight, so "23:30" with
    // 60 gives "23:30–00:30". A time that LocalTime.parse rejects falls back to the raw string.
    return try {
        val end = java.time.LocalTime.parse(time).plusMinutes(durationMinutes.toLong())
        "$time–" + "%02d:%02d".format(end.hour, end.minute)
    } catch (_: Exception) { time }
}

/** Діапазон часу з тривалістю: «початок – кінець · 1 год 20 хв». */
fun timeRangeLabel(time: String, durationMinutes: Int): String {
    // The same guards as timeRangeShort apply: a blank time gives "", and a non-positive duration
    // gives the start time alone.
    if (time.isBlank()) return ""
    if (durationMinutes <= 0) return time
    // Example: "10:00" with 80 gives "10:00 – 11:20 · 1 год 20 хв". A parse failure returns the
    // raw time.
    return try {
        val start = java.time.LocalTime.parse(time)
        val end = start.plusMinutes(durationMinutes.toLong())
        // The duration is split into hours and minutes, and a zero part is left out: 60 gives "1
        // год", 45 gives "45 хв", 80 gives h=1 and m=20.
        val h = durationMinutes / 60
        val m = durationMinutes % 60
        val dur = buildString {
            if (h > 0) append("$h год")
            if (m > 0) { if (h > 0) append(" "); append("$m хв") }
        }
        "$time – ${"%02d:%02d".format(end.hour, end.minute)} · $dur"
    } catch (_: Exception) { time }
}

// завантажити записи й скасування; silent — без спінера
internal suspend fun reload(
    api: ClientApi, loadingState: MutableState<Boolean>,
    bookingsState: MutableState<List<MyBooking>>, cancellationsState: MutableState<List<Cancellation>>,
    silent: Boolean = false,
) {
    // These delegated vars write straight into the caller's state holders, so any composable
    // reading them recomposes.
    var loading by loadingState
    var bookings by bookingsState
    var cancellations by cancellationsState
    // In silent mode the spinner flag is left alone, so the periodic refresh does not replace the
    // visible list with a progress indicator.
    if (!silent) loading = true
    try {
        // The response is read with the org.json opt* methods. A missing "bookings" array gives an
        // empty list rather than an error.
        val resp = api.myBookings()
        val arr = resp.optJSONArray("bookings")
        // Missing fields take defaults: status "pending", reminder time "12:00", 2 hours before, 0
        // stars. Entries that share a "slug#id" key are reduced to the first one.
        bookings = if (arr == null) emptyList() else List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            // The arguments are positional, so their order must match MyBooking's parameter order
            // exactly.
            MyBooking(
                o.optString("slug"), o.optString("business_name"), o.optLong("id"),
                o.optString("date", ""), o.optString("time", ""), o.optInt("duration_minutes", 0),
                o.optString("purpose", ""), o.optString("status", "pending"),
                o.optString("business_phone", ""), o.optString("business_avatar_url", ""),
                o.optString("business_avatar_emoji", ""), o.optString("reminder_day_time", "12:00"),
                o.optInt("reminder_hours_before", 2), o.optInt("my_stars", 0),
                o.optString("my_review_at", ""), o.optString("client_eta", ""),
                o.optInt("client_eta_minutes", 0),
            )
        }.distinctBy { "${it.slug}#${it.id}" }
        // Bookings are assigned before this point. If parsing the cancellations throws, the new
        // bookings stay in place next to the old cancellations.
        val carr = resp.optJSONArray("cancellations")
        cancellations = if (carr == null) emptyList() else List(carr.length()) { i ->
            val o = carr.getJSONObject(i)
            Cancellation(
                o.optString("slug"), o.optLong("id"), o.optString("business_name"),
                o.optString("avatar_url", ""), o.optString("avatar_emoji", ""),
                o.optString("date", ""), o.optString("time", ""), o.optInt("duration_minutes", 0),
                o.optString("purpose", ""), o.optString("cancelled_at", ""),
            )
        }.distinctBy { "${it.slug}#${it.id}" }
    } catch (_: Exception) {}
    // This runs whether or not the request succeeded, because the catch above absorbs every
    // exception, so the spinner is always cleared after a non-silent call.
    if (!silent) loading = false
}


/**
 * Екран записів клієнта: майбутні записи разом зі скасуваннями, недавно минулі
 * та згорнутий архів. Тап по запису відкриває діалог запису.
 */
@Composable
fun ClientBookingsScreen(
    openBookingKey: String? = null,
    onOpenBookingKeyConsumed: () -> Unit = {},
    onRepeat: (slug: String, companyName: String, purpose: String) -> Unit = { _, _, _ -> },
) {
    // ClientStorage is fetched once per composition entry. Its clientId is the key that decides
    // when the API client is rebuilt.
    val context = LocalContext.current
    val store = remember { ClientStorage.get(context) }
    val scope = rememberCoroutineScope()
    // The API client is rebuilt only when clientId changes, so recompositions reuse the same
    // instance.
    val api = remember(store.clientId) { ClientApi(com.draletra.data.auth.ClientStorage.BASE_URL, store.clientId) }

    // The screen keeps the MutableState objects themselves, not just their delegated values,
    // because helper functions outside this composable receive the holders and write into them.
    val bookingsState = remember { mutableStateOf<List<MyBooking>>(emptyList()) }
    var bookings by bookingsState
    // This starts as true, so the spinner shows until the first reload finishes.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val selectedState = remember { mutableStateOf<MyBooking?>(null) }
    var selected by selectedState
    // This holds the optional third part of an open-booking key. It is passed to the detail dialog
    // as initialAction and reset to "" when the dialog closes.
    val pendingActionState = remember { mutableStateOf("") }
    var pendingAction by pendingActionState
    // A non-null value shows ReviewDialog for that booking. Setting it back to null closes the
    // dialog.
    val reviewForState = remember { mutableStateOf<MyBooking?>(null) }
    var reviewFor by reviewForState
    var archiveOpen by remember { mutableStateOf(false) }
    var showGlobalSettings by remember { mutableStateOf(false) }
    val mutedState = remember { mutableStateOf(false) }
    var muted by mutedState
    // збережені нагадування за замовчуванням (з профілю)
    var savedDayTime by remember { mutableStateOf("12:00") }
    // These profile defaults feed GlobalRemindersDialog. They keep the "12:00" and 2 values until
    // the profile request succeeds.
    var savedHours by remember { mutableIntStateOf(2) }
    val cancellationsState = remember { mutableStateOf<List<Cancellation>>(emptyList()) }
    val cancellations by cancellationsState

    // A call with only silent reaches this local wrapper. The five-argument call inside it
    // resolves to the top-level reload.
    suspend fun reload(silent: Boolean = false) =
        reload(api, loadingState, bookingsState, cancellationsState, silent)

    // Keyed on Unit, this runs once each time the screen enters composition: the lists load first,
    // then the profile. If the profile request fails, muted and the reminder defaults keep their
    // starting values.
    LaunchedEffect(Unit) {
        reload()
        // стан «не турбувати» для кнопки глобальних сповіщень (з профілю).
        try {
            val p = api.getProfile()
            muted = p.optBoolean("notifications_muted", false)
            savedDayTime = p.optString("reminder_day_time", "12:00")
            savedHours = p.optInt("reminder_hours_before", 2)
        } catch (_: Exception) {}
    }
    // авто-оновлення кожні 15 с, поки екран відкритий; без спінера (silent).
    LaunchedEffect(Unit) {
        // The loop ends only when the screen leaves composition, which cancels the coroutine
        // inside delay. The first silent refresh comes 15 seconds after entry.
        while (true) { delay(15000); reload(silent = true) }
    }
    // оновлення при поверненні на екран.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already resumed replays ON_RESUME to it, so this
    // handler also fires once on entry. The observer is removed on dispose, so it stops firing
    // after the screen leaves.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { reloadOnObserve(api, loadingState, bookingsState, cancellationsState) }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // відкрити запис за ключем "slug#id"[#action].
    LaunchedEffect(openBookingKey, bookings) {
        // Example: the key "shop#42#act" gives slug "shop", id 42 and action "act", while
        // "shop#42" gives an empty action.
        val key = openBookingKey ?: return@LaunchedEffect
        val parts = key.split("#")
        if (parts.size < 2) return@LaunchedEffect
        // A key with a non-numeric id is ignored without any message.
        val slug = parts[0]; val id = parts[1].toLongOrNull() ?: return@LaunchedEffect
        val action = parts.getOrNull(2).orEmpty()
        // The consumed callback fires only when a matching booking exists, so a key with no match
        // stays pending until a later bookings update matches it.
        bookings.firstOrNull { it.slug == slug && it.id == id }?.let { b ->
            selected = b; pendingAction = action
            onOpenBookingKeyConsumed()
        }
    }

    // The end is the date plus the start time plus the duration, with a negative duration treated
    // as 0. Example: a 10:00 start with 90 minutes ends at 11:30 that day. A blank or unparsable
    // date or time gives null.
    fun MyBooking.endOf(): LocalDateTime? = try {
        if (date.isBlank() || time.isBlank()) null
        else LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time))
            .plusMinutes(durationMinutes.coerceAtLeast(0).toLong())
    } catch (_: Exception) { null }

    // A null end counts as not ended, so a booking with a missing or invalid date stays in the
    // upcoming list.
    fun MyBooking.hasEnded(now: LocalDateTime): Boolean = endOf()?.isBefore(now) == true

    // The first 10 characters of reviewAt are parsed as an ISO date. A shorter string or a failed
    // parse gives false.
    fun MyBooking.reviewedToday(todayDate: LocalDate): Boolean =
        reviewAt.length >= 10 &&
            runCatching { LocalDate.parse(reviewAt.substring(0, 10)) == todayDate }.getOrDefault(false)

    // A booking is recently past if it has ended and either has no stars and ended within the last
    // 7 days, or has stars and was reviewed today.
    fun MyBooking.inRecentPast(weekAgo: LocalDateTime, now: LocalDateTime, todayDate: LocalDate): Boolean =
        hasEnded(now) &&
            ((myStars == 0 && endOf()?.isAfter(weekAgo) == true) || (myStars > 0 && reviewedToday(todayDate)))

    // This time is read on every recomposition, so the split into groups follows the current clock
    // whenever the screen redraws.
    val now = LocalDateTime.now()
    // Архів минулих: минулий запис без оцінки видно 1 тиждень після кінця, потім іде до архіву.
    val recentWindowStart = now.minusDays(7)
    val todayDate = LocalDate.now()
    // The sort compares date and time as one concatenated string. That matches chronological order
    // only when both are zero-padded ISO strings.
    val future = bookings.filter { !it.hasEnded(now) }.sortedBy { it.date + it.time }
    // недавно минулі: без оцінки — тиждень після кінця, з оцінкою — лише в день відгуку.
    val recentPast = bookings.filter { it.inRecentPast(recentWindowStart, now, todayDate) }
        .sortedByDescending { it.date + it.time }
    // решта минулих — у згорнутому архіві
    val archive = bookings.filter { it.hasEnded(now) && !it.inRecentPast(recentWindowStart, now, todayDate) }
        .sortedByDescending { it.date + it.time }

    // після візиту (~1 год) запропонувати зіркові оцінки — лише один раз, автоматично.
    LaunchedEffect(bookings) {
        if (reviewFor != null) return@LaunchedEffect
        recentPast.firstOrNull { b ->
            b.myStars <= 0 && b.endOf()?.plusHours(1)?.isBefore(now) == true &&
                    !store.reviewPrompted.contains("${b.slug}#${b.id}")
        }?.let { b ->
            store.markReviewPrompted("${b.slug}#${b.id}")
            reviewFor = b
        }
    }

    Column(Modifier.fillMaxSize().background(DraletraColors.background)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Мої записи", fontSize = 20.sp, fontWeight = FontWeight.Bold,
                color = DraletraColors.textPrimary, modifier = Modifier.weight(1f))
            // The manual refresh goes through reloadBookings with the same shared state holders.
            TextButton(onClick = {
                scope.launch { reloadBookings(api, loadingState, bookingsState, cancellationsState) }
            }) { Text("Оновити") }
            // The icon turns yellow while muted, mirroring the profile's notifications_muted flag.
            IconButton(onClick = { showGlobalSettings = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Налаштування сповіщень",
                    tint = if (muted) DraletraColors.yellowText else DraletraColors.textSecondary)
            }
        }
        // While loading, the spinner replaces the whole list instead of showing on top of it.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            LazyColumn(Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {

                // майбутні записи разом зі скасуваннями (від сьогодні), за датою й часом
                val futureMerged = (future + cancellations.filter { it.date >= todayDate.toString() }).sortedBy {
                    when (it) {
                        is MyBooking -> it.date + it.time
                        is Cancellation -> it.date + it.time
                        else -> ""
                    }
                }

                // The empty message depends only on the merged upcoming list. Past and archived
                // rows can still appear below it.
                if (futureMerged.isEmpty()) item {
                    Text("Майбутніх записів немає", fontSize = 13.sp, color = DraletraColors.muted)
                }

                // The f_, cx_, r_ and a_ prefixes keep lazy keys unique across groups. A booking
                // and a cancellation with the same slug and id would otherwise collide, and
                // LazyColumn requires unique keys.
                items(futureMerged, key = { f ->
                    when (f) {
                        is MyBooking -> "f_" + f.slug + "_" + f.id
                        is Cancellation -> "cx_" + f.slug + "_" + f.id
                        else -> f.hashCode()
                    }
                }) { f ->
                    when (f) {
                        is MyBooking -> Column(
                            Modifier.fillMaxWidth().clickable(onClick = SelectBookingClick(f, selectedState))
                                .padding(horizontal = 14.dp, vertical = 12.dp)
                        ) {
                            Text(f.businessName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.textPrimary)
                            // Upcoming rows use the long label with the duration. The past and
                            // archive rows below use timeRangeShort.
                            Text("${f.date} ${timeRangeLabel(f.time, f.durationMinutes)}",
                                fontSize = 12.sp, color = DraletraColors.muted)
                        }
                        is Cancellation -> CancellationCard(
                            f,
                            onBlock = BlockBusinessClick(f, scope, api, loadingState, bookingsState, cancellationsState),
                            onDismiss = DismissCancellationClick(f, scope, api, loadingState, bookingsState, cancellationsState),
                        )
                        else -> {}
                    }
                }

                // недавно минулі одразу у списку
                items(recentPast, key = { "r_${it.slug}_${it.id}" }) { b ->
                    Row(Modifier.fillMaxWidth().clickable { selected = b }.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The row opens the detail dialog. The "Оцініть запис" text has its own
                        // click handler, which opens the review dialog directly.
                        Column(Modifier.weight(1f)) {
                            Text(b.businessName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.textPrimary)
                            Text("${b.date} ${timeRangeShort(b.time, b.durationMinutes)}", fontSize = 12.sp, color = DraletraColors.muted)
                            if (b.myStars > 0) {
                                // One star character is drawn per rating point, so 4 stars shows
                                // "★★★★".
                                Text("★".repeat(b.myStars), fontSize = 12.sp, color = DraletraColors.yellowText)
                            } else {
                                Text("Оцініть запис ›", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = DraletraColors.yellowText,
                                    modifier = Modifier.clickable { reviewFor = b })
                            }
                        }
                        // Repeat passes slug, business name and purpose to the caller, which
                        // starts a new booking from them.
                        TextButton(onClick = { onRepeat(b.slug, b.businessName, b.purpose) }) { Text("Повторити") }
                    }
                }

                // архів завершених — окремий згорнутий блок
                if (archive.isNotEmpty()) {
                    item {
                        // The header shows the archive size and toggles archiveOpen. That flag is
                        // a plain remember, so the archive is collapsed again whenever the screen
                        // re-enters composition.
                        Row(Modifier.fillMaxWidth().clickable { archiveOpen = !archiveOpen }.padding(top = 4.dp, bottom = 2.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Icon(if (archiveOpen) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowRight,
                                contentDescription = null, tint = DraletraColors.muted, modifier = Modifier.size(20.dp))
                            Text("Історія записів · ${archive.size}", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = DraletraColors.muted)
                        }
                    }
                    if (archiveOpen) {
                        // Archive rows repeat the recently-past row layout, including the review
                        // link and the repeat button.
                        items(archive, key = { "a_${it.slug}_${it.id}" }) { b ->
                            Row(Modifier.fillMaxWidth().clickable { selected = b }.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(b.businessName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.textPrimary)
                                    Text("${b.date} ${timeRangeShort(b.time, b.durationMinutes)}", fontSize = 12.sp, color = DraletraColors.muted)
                                    if (b.myStars > 0) {
                                        Text("★".repeat(b.myStars), fontSize = 12.sp, color = DraletraColors.yellowText)
                                    } else {
                                        Text("Оцініть запис ›", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = DraletraColors.yellowText,
                                            modifier = Modifier.clickable { reviewFor = b })
                                    }
                                }
                                TextButton(onClick = { onRepeat(b.slug, b.businessName, b.purpose) }) { Text("Повторити") }
                            }
                        }
                    }
                }

                item {
                    // The trailing spacer keeps the last row clear of the bottom edge.
                    Spacer(Modifier.height(12.dp))
                }
            }
        }

    }

    if (showGlobalSettings) {
        // The switch changes muted locally before the request is sent. The helper receives
        // mutedState, so it can change that state after the request.
        GlobalRemindersDialog(
            muted = muted, savedDayTime = savedDayTime, savedHours = savedHours,
            onSetMuted = { v ->
                muted = v
                scope.launch { setMutedOrRevert(api, v, mutedState) }
            },
            onDismiss = { showGlobalSettings = false },
            onSave = { dayTime, hoursBefore, done ->
                scope.launch { reminderDefaultsAction(api, dayTime, hoursBefore, done, loadingState, bookingsState, cancellationsState) }
            },
        )
    }

    // One detail dialog is shown for the selected booking. Dismissing it clears both the selection
    // and the pending action, so a later tap does not replay an old action.
    selected?.let { b ->
        BookingDetailDialog(
            booking = b, initialAction = pendingAction,
            onDismiss = { selected = null; pendingAction = "" },
            onSave = { dayTime, hoursBefore, done ->
                scope.launch { updateRemindersAction(api, b, dayTime, hoursBefore, done, bookingsState) }
            },
            onEta = { status, minutes ->
                // selected is replaced as well, otherwise the open dialog would keep showing the
                // previous ETA.
                scope.launch { setEtaAction(api, b, status, minutes, context, bookingsState, selectedState) }
            },
            onCancelBooking = {
                scope.launch { cancelBookingAction(api, b, context, bookingsState, selectedState, pendingActionState) }
            },
        )
    }

    // The review dialog hands its results to submitClientReview, along with the bookings and
    // reviewFor holders.
    reviewFor?.let { b ->
        ReviewDialog(
            booking = b, onDismiss = { reviewFor = null },
            onSubmit = { stars, onTime, comment, done ->
                scope.launch { submitClientReview(api, b, stars, onTime, comment, done, bookingsState, reviewForState) }
            },
        )
    }
}

/** Глобальні сповіщення (для всіх записів). */
@Composable
fun GlobalRemindersDialog(
    muted: Boolean,
    savedDayTime: String,
    savedHours: Int,
    onSetMuted: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, Int, (String?) -> Unit) -> Unit,
) {
    // "Готово" only closes the dialog, because RemindersControls saves its changes automatically.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Готово") }
        },
        title = { Text("Сповіщення") },
        text = {
            Column {
                // The arguments follow RemindersControls' parameter order, so the saved defaults
                // arrive as its starting values.
                RemindersControls(muted, onSetMuted, onSave, savedDayTime, savedHours)
            }
        },
    )
}

/** Глобальне перемикання + «За день, о» + «Перед записом» з автозбереженням (debounce). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.RemindersControls(
    muted: Boolean,
    onSetMuted: (Boolean) -> Unit,
    onSave: (String, Int, (String?) -> Unit) -> Unit,
    savedDayTime: String = "12:00",
    savedHours: Int = 2,
) {
    // These start from the saved settings ("" = day-before reminder off).
    var dayTime by remember(savedDayTime) { mutableStateOf(savedDayTime.ifBlank { "12:00" }) }
    // A blank saved day time means the day-before reminder is off. Because these remembers are
    // keyed on the saved values, new values from the parent replace any local edits.
    var dayEnabled by remember(savedDayTime) { mutableStateOf(savedDayTime.isNotBlank()) }
    var hours by remember(savedHours) { mutableIntStateOf(savedHours) }
    // msg is null when there is nothing to show, holds the success text with ✓ after a save, or
    // holds an error string from the save callback.
    var msg by remember { mutableStateOf<String?>(null) }
    // перший запуск ефекту — зі збереженими; не зберігаємо, доки користувач щось не змінить.
    var firstRun by remember(savedDayTime, savedHours) { mutableStateOf(true) }

    // Each change restarts this effect and cancels a pending delay, so only the last change within
    // 500 ms reaches onSave. Typing "13:30" character by character saves only the 5-character
    // value.
    LaunchedEffect(dayTime, dayEnabled, hours) {
        if (firstRun) { firstRun = false; return@LaunchedEffect }
        // debounce 500 мс; неповний час (не HH:MM) не зберігаємо
        if (!dayEnabled || dayTime.length == 5) {
            kotlinx.coroutines.delay(500)
            // A disabled day reminder is sent as "". A null error in the callback shows the
            // success text.
            onSave(if (dayEnabled) dayTime else "", hours) { err ->
                msg = err ?: "Збережено для всіх ✓"
            }
        }
    }
    // приховати вдале підтвердження через ~1.6 с
    LaunchedEffect(msg) {
        // The success message hides after 1.6 seconds. An error has no ✓, so it stays until the
        // next save replaces it.
        if (msg?.contains("✓") == true) { kotlinx.coroutines.delay(1600); msg = null }
    }

    // перемикач усіх сповіщень
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (muted) "🔕 Усі сповіщення вимкнені" else "🔔 Сповіщення увімкнені",
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            color = if (muted) DraletraColors.yellowText else DraletraColors.textPrimary,
            modifier = Modifier.weight(1f),
        )
        // The switch shows "enabled", the opposite of muted, so the checked value is inverted
        // before it is passed to onSetMuted.
        Switch(checked = !muted, onCheckedChange = { onSetMuted(!it) })
    }
    HorizontalDivider(Modifier.padding(vertical = 10.dp))
    Text("Нагадування про записи", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.textPrimary)
    Spacer(Modifier.height(6.dp))
    Text(
        "Застосовується до всіх майбутніх записів і стає замовчуванням для нових. Окремий запис налаштовується тапом по ньому.",
        fontSize = 12.sp, color = DraletraColors.muted,
    )
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("За день, о", fontSize = 14.sp, color = DraletraColors.textPrimary, modifier = Modifier.weight(1f))
        if (dayEnabled) {
            // TimeField edits the raw string. The length check in the effect decides whether a
            // value is complete enough to save.
            TimeField(dayTime) { dayTime = it }
        } else {
            Text("вимкнено", fontSize = 13.sp, color = DraletraColors.muted)
        }
        Switch(
            checked = dayEnabled, onCheckedChange = { dayEnabled = it },
            modifier = Modifier.padding(start = 6.dp),
        )
    }
    Spacer(Modifier.height(6.dp))
    Text("Перед записом", fontSize = 14.sp, color = DraletraColors.textPrimary)
    Spacer(Modifier.height(4.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The chips offer 1 to 4 hours, and 0 means off. A saved value outside these, such as 6,
        // selects no chip but stays unchanged until a chip is tapped.
        listOf(1, 2, 3, 4).forEach { h ->
            FilterChip(
                selected = hours == h, onClick = { hours = h },
                label = { Text("$h год") },
            )
        }
        FilterChip(
            selected = hours == 0, onClick = { hours = 0 },
            label = { Text("вимкнено") },
        )
    }
    Spacer(Modifier.height(8.dp))
    Text("Зміни застосовуються автоматично", fontSize = 11.sp, color = DraletraColors.muted)
    msg?.let {
        Spacer(Modifier.height(6.dp))
        // Messages with ✓ are shown in green, and any other message uses the theme's error color.
        Text(it, fontSize = 12.sp, color = if (it.contains("✓")) DraletraColors.green else MaterialTheme.colorScheme.error)
    }
}
