/*
 * Shows a client the booking screen of one business, chosen by slug. It loads the business's
 * public info once, then lets the client move through a month calendar, pick a day and a free
 * time, fill the business's own form and send a booking. The composable keeps all state in
 * remembered Compose state. It hands that state, as getter and setter lambdas or a MutableState,
 * to the top-level loadSlots, changeDay, loadMonth and submit, which run the network calls in the
 * screen's coroutine scope and write the results back. For a blocked client those functions close
 * every non-past day and make every slot unavailable.
 */
package com.draletra.ui.client

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draletra.data.api.DraletraApi
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage
import com.draletra.data.model.DayColor
import com.draletra.ui.account.PHONE_RE
import com.draletra.ui.specialist.plan.ArrowButton
import com.draletra.ui.specialist.plan.InitialsAvatar
import com.draletra.ui.specialist.plan.MonthCalendar
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import com.draletra.util.normalizeUaSubscriber
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows one of four bodies below a shared header, checked in order: loading spinner, pause
 * message, success screen, booking form. onBooked is called only from the success screen's button,
 * and onBack only from the header arrow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ClientBookingScreen(
    slug: String,
    businessName: String,
    blocked: Boolean = false,
    prefillPurpose: String = "",
    onBack: () -> Unit,
    onBooked: () -> Unit
) {
    // The context serves twice: to get the client storage and to start the dial intent from the
    // header.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Remembered with no key, so the whole composition uses one storage object. The form reads its
    // phone, name and birthday, and submit writes the name and phone back into it.
    val storage = remember { com.draletra.data.auth.ClientStorage.get(ctx) }
    val scope = rememberCoroutineScope()
    // Keyed on slug, so a new slug builds a new client; the LaunchedEffect below is keyed the same
    // way and reloads everything for it.
    val api = remember(slug) { DraletraApi(com.draletra.data.auth.ClientStorage.BASE_URL, slug, null) }          // публічний info
    // Keyed on storage.clientId, so bookings go out under whatever client id the storage holds at
    // the time.
    val clientApi = remember(storage.clientId) { ClientApi(com.draletra.data.auth.ClientStorage.BASE_URL, storage.clientId) } // особистий запис

    // Starts true, so the spinner covers the body until the info load ends, whether that load
    // worked or failed.
    var loading by remember { mutableStateOf(true) }
    // A non-null value replaces the whole body with this message; nothing on this screen sets it
    // back to null.
    var paused    by remember { mutableStateOf<String?>(null) }
    // Starts as the name the caller passed, so the header has text before the info arrives; the
    // info may then replace it.
    var bizName   by remember { mutableStateOf(businessName) }
    var address   by remember { mutableStateOf("") }
    var avatarUrl by remember { mutableStateOf("") }
    var avatarEmoji by remember { mutableStateOf("") }
    var specPhone by remember { mutableStateOf("") }
    // The form definition from the info response; the prefill loop, the visible-field filter and
    // submit's required check all read it.
    var fields    by remember { mutableStateOf(listOf<FieldDef>()) }

    // Календар
    var monthCursor   by remember { mutableStateOf(java.time.YearMonth.now()) }
    // Kept as a MutableState object rather than a delegate, because loadMonth and changeDay assign
    // its value directly from outside this composable.
    val dayStatusesState = remember { mutableStateOf<Map<java.time.LocalDate, DayColor>>(emptyMap()) }
    val dayStatuses by dayStatusesState
    // Starts at today; changeDay refuses to go earlier than today.
    var selectedDate  by remember { mutableStateOf(java.time.LocalDate.now()) }

    // Слоти
    var slots         by remember { mutableStateOf<List<Pair<String,Boolean>>>(emptyList()) }
    var slotsLoading  by remember { mutableStateOf(false) }
    // Null hides the form and the booking button; every loadSlots call resets it to null.
    var selectedTime  by remember { mutableStateOf<String?>(null) }

    // Значення полів форми
    val formVals = remember { mutableStateMapOf<String, String>() }

    // Популярні підказки для поля «purpose»
    var purposeSuggestions by remember { mutableStateOf<List<String>>(emptyList()) }

    // Варіанти послуги (з API)
    var services by remember { mutableStateOf<List<Pair<String, Int>>>(emptyList()) }

    // True while the booking request runs; it disables the button and swaps its label for a
    // spinner.
    var booking by remember { mutableStateOf(false) }
    // Holds both a failed info load's message and submit's validation or network messages.
    var error   by remember { mutableStateOf<String?>(null) }
    // Set only by submit's success callback; it switches the body to the success screen.
    var done    by remember { mutableStateOf(false) }

    // --- Дії екрана: кроки внизу цього файлу над станом цього екрана ---
    suspend fun loadMonth(m: java.time.YearMonth) = loadMonth(api, blocked, dayStatusesState, m)
    // The getter reads selectedDate when the request finishes, not when it starts, so results that
    // arrive for a day the client has already left are dropped.
    fun loadSlots(d: java.time.LocalDate) = loadSlots(scope, api, blocked, d, { selectedDate }, { slots = it }, { slotsLoading = it }, { selectedTime = it })
    // changeDay gets both the date and month setters and the raw calendar state, because a step
    // across a month edge must reload the calendar too.
    fun changeDay(delta: Long) = changeDay(scope, api, blocked, delta, { selectedDate }, { monthCursor },
        { selectedDate = it }, { monthCursor = it }, dayStatusesState, { selectedTime = it }, { slotsLoading = it }, { slots = it })
    // fields is passed as the list held at the time of the call, so submit checks the current form
    // definition.
    fun submit() = submit(scope, clientApi, storage, slug, { selectedDate }, { selectedTime }, fields, formVals,
        { error = it }, { booking = it }, { done = true })

    // --- Завантаження ---
    LaunchedEffect(slug) {
        // One try covers the whole load: if the info call or its parsing throws, the calendar and
        // slots are never fetched, error gets the message and loading still ends below.
        try {
            val info = api.info()
            // A paused business still has its name, address and form parsed; only the body
            // changes. A blank pause_message falls back to the default text.
            if (info.optBoolean("bookings_paused", false)) {
                val until = info.optString("pause_message", "")
                paused = until.ifBlank { "Сервіс тимчасово не приймає записи" }
            }
            // optString falls back to the caller's name only when the key is missing from the
            // response.
            bizName   = info.optString("business_name", businessName)
            address   = info.optString("address", "")
            avatarUrl = info.optString("avatar_url", "")
            avatarEmoji = info.optString("avatar_emoji", "")
            specPhone = info.optString("phone", "")

            val arr = info.optJSONArray("form_fields")
            // Missing form_fields gives an empty list. Field type defaults to "text", and a field
            // without options gets an empty list. As on the owner's side, only an explicit
            // "enabled": false hides a field.
            fields = arr?.let { a ->
                List(a.length()) { a.getJSONObject(it) }.filter { it.optBoolean("enabled", true) }.map { o ->
                    val optArr = o.optJSONArray("options")
                    // Each kept JSON object becomes one field; id, label and icon become empty
                    // strings when their keys are missing.
                    FieldDef(
                        id = o.optString("id"),
                        label = o.optString("label"),
                        type = o.optString("type", "text"),
                        required = o.optBoolean("required", false),
                        icon = o.optString("icon", ""),
                        options = optArr?.let { oa -> List(oa.length()){ j -> oa.getString(j) } } ?: emptyList()
                    )
                }
            } ?: emptyList()

            // Передзаповнюємо поля з профілю клієнта
            fields.forEach { f ->
                val auto = when {
                    // With no stored phone the value starts as "+380". The phone box then strips
                    // that down to empty digits, so the client sees only the prefix and types the
                    // subscriber part.
                    f.id == "phone" -> storage.phone.ifBlank { "+380" }
                    f.id == "name"  -> storage.name
                    // The purpose is prefilled only when the caller passed non-blank text;
                    // otherwise it starts empty.
                    f.id == "purpose" && prefillPurpose.isNotBlank() -> prefillPurpose
                    // Birthday is matched by a substring of the lowercased label, not by id, so
                    // any field whose label contains that stem gets the stored birthday.
                    f.label.lowercase().contains("народж") && storage.birthday.isNotBlank() -> storage.birthday
                    else -> ""
                }
                // Every field gets an entry, even an empty one. Submit's required check uses
                // isNullOrBlank, so an empty prefill still counts as missing.
                formVals[f.id] = auto
            }

            // Завантаж варіанти послуги
            val arrServices = info.optJSONArray("service_presets")
            // Presets with a blank name are dropped; a missing minutes value becomes 0 and is
            // shown as "0 хв".
            services = arrServices?.let { a ->
                List(a.length()) { i -> a.getJSONObject(i).let { Pair(it.optString("name",""), it.optInt("minutes",0)) } }
                    .filter { it.first.isNotBlank() }
            } ?: emptyList()

            // loadMonth is a suspend call, so the calendar has filled before loadSlots starts its
            // own coroutine, which returns at once.
            loadMonth(monthCursor)
            loadSlots(selectedDate)
            // A failure here only empties the suggestion list; it does not set error or stop the
            // screen.
            purposeSuggestions = try {
                api.publicTopPurposes()
            } catch (e: Exception) {
                emptyList()
            }
        } catch (e: Exception) {
            // The message may be null, in which case error stays null and no text is shown.
            error = e.message
        }
        // Runs after both success and failure, so the spinner never stays up for good.
        loading = false
    }

    // Хедер + тіло екрана
    Column(Modifier.fillMaxSize().background(DraletraColors.background)) {

        // --- Хедер ---
        Surface(color = Color(0xFF404040), shadowElevation = 3.dp) {
            Row(Modifier.fillMaxWidth().padding(start = 2.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Text("←") }
                // The avatar comes from the first that exists: the image URL, then the emoji, then
                // initials built from the business name.
                if (avatarUrl.isNotBlank()) {
                    // The path is joined to the base URL after trailing slashes are trimmed from
                    // the base. For example, a base ending in "/" and a path starting with "/"
                    // give a single slash between them.
                    AsyncImage(
                        model = com.draletra.data.auth.ClientStorage.BASE_URL.trimEnd('/') + avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else if (avatarEmoji.isNotBlank()) {
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(DraletraColors.greenBg),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(avatarEmoji, fontSize = 21.sp)
                    }
                } else {
                    InitialsAvatar(bizName, 40.dp)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(bizName, fontWeight = FontWeight.Bold, fontSize = 17.sp, color = Color.White)
                    if (address.isNotBlank())
                        Text("📍 $address", fontSize = 12.sp, color = Color(0xFFCCCCCC))
                }
                // The call button appears only when the business gave a phone number.
                if (specPhone.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    FilledIconButton(
                        onClick = {
                            try {
                                // ACTION_DIAL opens the dialer with the number filled in but
                                // places no call, so no call permission is needed.
                                ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$specPhone")))
                            } catch (e: Exception) {
                                // немає застосунку для дзвінків
                            }
                        },
                        modifier = Modifier.size(42.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = DraletraColors.green)
                    ) { Text("📞") }
                }
            }
        }

        // The body's branches are checked in this order, so a paused business never shows the form
        // and the success screen replaces the form once done is set.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (paused != null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("⏸ $paused", fontSize = 15.sp, color = DraletraColors.textSecondary)
            }
        } else if (done) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🎉", fontSize = 44.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Запис створено!", fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        color = DraletraColors.textPrimary)
                    Text("Очікуйте підтвердження від спеціаліста —\nми надішлемо сповіщення", fontSize = 14.sp,
                        color = DraletraColors.muted)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onBooked, shape = DraletraRadius.xl,
                        colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green)) { Text("Готово") }
                }
            }
        } else {
            // Calendar, day bar, slots and form scroll together as one column.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Surface(color = Color.White) {
                    // A month change stores the new month and launches its load; a date tap stores
                    // the date and calls loadSlots, which also clears the chosen time.
                    MonthCalendar(
                        currentMonth = monthCursor,
                        daysStatus = dayStatuses,
                        selectedDate = selectedDate,
                        onMonthChanged = { ym ->
                            monthCursor = ym
                            scope.launch { loadMonth(ym) }
                        },
                        onDateSelected = { d ->
                            selectedDate = d
                            loadSlots(d)
                        }
                    )
                }

                // The arrows step one day at a time through changeDay; this may cross a month edge
                // and reload the calendar.
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    ArrowButton("◀") { changeDay(-1) }
                    // FULL_STANDALONE asks for the form of the name used on its own rather than
                    // inside a full date, in the Ukrainian locale.
                    val monthName = selectedDate.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("uk"))
                    val dayName = selectedDate.dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, Locale("uk"))
                        .replaceFirstChar { it.uppercase() }
                    // The label is day number, month name and weekday, such as "5 <month>,
                    // <Weekday>".
                    Text("${selectedDate.dayOfMonth} $monthName, $dayName",
                        modifier = Modifier.weight(1f),
                        color = DraletraColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center)
                    ArrowButton("▶") { changeDay(1) }
                }

                Column(Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) {
                    // While slots load a small spinner shows. An empty list, from no slots, a
                    // failed load or a missing "slots" key, shows the "unavailable" text.
                    if (slotsLoading) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else if (slots.isEmpty()) {
                        Text("На цей день запис недоступний", fontSize = 13.sp, color = DraletraColors.muted)
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Slots are laid out three per row. For example, 7 slots give rows of
                            // 3, 3 and 1, and the last row gets two weighted spacers so its cell
                            // stays one third wide.
                            slots.chunked(3).forEach { row ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    row.forEach { (time, free) ->
                                        val sel = selectedTime == time
                                        // A busy slot is grey and cannot be clicked. A free slot
                                        // has a green outline, and the selected one is filled
                                        // green with no outline.
                                        Surface(
                                            onClick = { if (free) selectedTime = time },
                                            modifier = Modifier.weight(1f),
                                            enabled = free,
                                            shape = DraletraRadius.md,
                                            color = if (!free) Color(0xFFEFEFEF)
                                                else if (sel) DraletraColors.green
                                                else Color.White,
                                            border = if (free && !sel) BorderStroke(1.dp, DraletraColors.green) else null
                                        ) {
                                            // The text colour follows the same three cases: muted
                                            // when busy, white when selected, green when free.
                                            Text(time,
                                                modifier = Modifier.padding(vertical = 12.dp),
                                                color = if (!free) DraletraColors.muted
                                                    else if (sel) Color.White
                                                    else DraletraColors.green,
                                                fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                                textAlign = TextAlign.Center)
                                        }
                                    }
                                    // Вирівнюємо неповний рядок порожніми клітинками
                                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }

                    // The form and the booking button appear only once a time is chosen.
                    if (selectedTime != null) {
                        // Tested against the stored phone, not the form value, so a valid stored
                        // number hides the phone field for good.
                        val phoneOk = PHONE_RE.matches(storage.phone)
                        // Поля, які вже відомі з профілю, не показуємо
                        val visibleFields = fields.filter { f ->
                            when (f.id) {
                                "phone" -> !phoneOk
                                "name" -> storage.name.isBlank() && f.required
                                else -> true
                            }
                        }
                        // The "Ваші дані" heading appears only when at least one field is shown;
                        // otherwise a smaller gap comes before the button.
                        if (visibleFields.isNotEmpty()) {
                            Spacer(Modifier.height(16.dp))
                            Text("Ваші дані", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                color = DraletraColors.textSecondary)
                        } else {
                            Spacer(Modifier.height(8.dp))
                        }
                        visibleFields.forEach { f ->
                            Spacer(Modifier.height(8.dp))
                            // The label is built from icon, text and a star. For example, icon
                            // "X", label "Name" and required give "X Name *".
                            val label = buildString {
                                if (f.icon.isNotBlank()) append("${f.icon} ")
                                append(f.label)
                                if (f.required) append(" *")
                            }
                            // A select field with no options falls through to a plain text field.
                            if (f.type == "select" && f.options.isNotEmpty()) {
                                Text(label, fontSize = 13.sp, color = DraletraColors.textSecondary)
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // Tapping a chip stores its text as the value; tapping the
                                    // same chip again sets the same value, so a choice can be
                                    // changed but not cleared.
                                    f.options.forEach { opt ->
                                        FilterChip(
                                            selected = formVals[f.id] == opt,
                                            onClick = { formVals[f.id] = opt },
                                            label = { Text(opt) }
                                        )
                                    }
                                }
                            } else {
                                // For the phone field, the value is held as "+380" plus the
                                // subscriber digits, but only those digits are shown. For example,
                                // "+380501234567" keeps digits "380501234567", loses the "380"
                                // prefix and shows "501234567".
                                val isPhone = f.id == "phone"
                                // Для телефону показуємо лише 9 цифр абонента без коду країни
                                val shown = if (isPhone) {
                                    (formVals[f.id] ?: "").filter { it.isDigit() }.removePrefix("380").take(9)
                                } else {
                                    // A field with no entry shows as empty.
                                    formVals[f.id] ?: ""
                                }
                                // Edits to the phone are stored as "+380" plus the result of
                                // normalizeUaSubscriber. Other fields are cut to 1000 characters
                                // for a textarea and 200 for anything else.
                                OutlinedTextField(
                                    value = shown,
                                    onValueChange = { input ->
                                        formVals[f.id] = if (isPhone) "+380" + normalizeUaSubscriber(input)
                                            else input.take(if (f.type == "textarea") 1000 else 200)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text(label) },
                                    prefix = if (isPhone) { { Text("+380 ") } } else null,
                                    singleLine = f.type != "textarea",
                                    minLines = if (f.type == "textarea") 2 else 1
                                )
                                // Only the purpose field gets suggestion chips: matching service
                                // presets first, then the business's popular purposes.
                                if (f.id == "purpose") {
                                    // Matching uses a lowercased substring of the trimmed text,
                                    // and the exact text already typed is never offered again.
                                    val typed = (formVals[f.id] ?: "").trim()
                                    val q = typed.lowercase()
                                    // With nothing typed, every preset is offered.
                                    val presetHits = services.filter {
                                        (q.isEmpty() || it.first.lowercase().contains(q)) &&
                                            !it.first.equals(typed, ignoreCase = true)
                                    }
                                    // Popular purposes whose lowercased text equals a preset name
                                    // are left out, so the same service is not offered twice.
                                    val presetNames = services.map { it.first.lowercase() }.toSet()
                                    val historyHits = purposeSuggestions.filter { s ->
                                        (q.isEmpty() || s.lowercase().contains(q)) &&
                                            s.lowercase() !in presetNames &&
                                            !s.equals(typed, ignoreCase = true)
                                    }
                                    // Example: presets ("Manicure", 60) and popular ["manicure",
                                    // "pedicure"], typed "cure". Preset chip "Manicure · 60 хв"
                                    // appears, "manicure" is dropped as a preset duplicate, and
                                    // "pedicure" is kept.
                                    if (presetHits.isNotEmpty() || historyHits.isNotEmpty()) {
                                        Spacer(Modifier.height(4.dp))
                                        FlowRow(
                                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                                            verticalArrangement = Arrangement.spacedBy(4.dp)
                                        ) {
                                            // A chip replaces the whole purpose text with the
                                            // preset name; the minutes appear only in the chip
                                            // label.
                                            presetHits.forEach { (name, minutes) ->
                                                AssistChip(
                                                    onClick = { formVals[f.id] = name },
                                                    label = { Text("$name · $minutes хв") }
                                                )
                                            }
                                            historyHits.forEach { s ->
                                                AssistChip(
                                                    onClick = { formVals[f.id] = s },
                                                    label = { Text(s) }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Validation and booking errors appear right above the button.
                        error?.let { msg ->
                            Spacer(Modifier.height(8.dp))
                            Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(16.dp))
                        // Disabled only while booking runs; submit checks the phone and required
                        // fields before it sets booking, so a failed check leaves the button
                        // enabled.
                        Button(
                            onClick = { submit() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !booking,
                            shape = DraletraRadius.xl,
                            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green)
                        ) {
                            if (booking) {
                                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                // The month is zero-padded. For example, day 5 of month 3 at 10:30
                                // gives "Записатись 5.03 о 10:30".
                                Text("Записатись ${selectedDate.dayOfMonth}.${"%02d".format(selectedDate.monthValue)} о $selectedTime",
                                    color = Color.White, fontWeight = FontWeight.Bold)
                            }
                        }
                    } else if (slots.isNotEmpty() && error != null) {
                        // With slots shown but no time picked, an error from the initial load or
                        // an earlier step still shows here.
                        Spacer(Modifier.height(8.dp))
                        Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                    // Bottom spacing keeps the last control clear of the screen edge when scrolled
                    // to the end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

// Loads the time slots of a date; for a blocked client no slot is available.
internal fun loadSlots(
    scope: CoroutineScope, publicApi: DraletraApi, blocked: Boolean,
    date: LocalDate, getDate: () -> LocalDate,
    setSlots: (List<Pair<String, Boolean>>) -> Unit,
    setLoading: (Boolean) -> Unit,
    setTime: (String?) -> Unit
) {
    // The chosen time is cleared and the spinner shown before the request, so a time picked for
    // the old day cannot be booked against the new one.
    setTime(null); setLoading(true)
    // The request runs in the given scope, so this function returns at once and callers do not
    // wait for the slots.
    scope.launch {
        // Any failure, network or parsing, gives an empty list, which the screen shows as
        // "unavailable" text.
        val slots = try {
            // LocalDate.toString gives ISO form, yyyy-MM-dd.
            val r = publicApi.slots(date.toString())
            // A response without a "slots" array also gives an empty list.
            r.optJSONArray("slots")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // For a blocked client every slot is marked unavailable but still listed with
                    // its time, so the day shows as fully busy.
                    val available = if (blocked) false else o.optBoolean("available", false)
                    // A slot object with no "time" key gets an empty label.
                    o.optString("time") to available
                }
            } ?: emptyList()
        } catch (e: Exception) { emptyList<Pair<String, Boolean>>() }
        // A day picked while this ran keeps its own slots; its own load ends the spinner.
        if (getDate() != date) return@launch
        // The slots are set before the spinner is cleared, so the grid never flashes the old day's
        // slots.
        setSlots(slots)
        setLoading(false)
    }
}

/**
 * Checks the phone and the required fields at once, then books in a coroutine. The booking flag
 * covers only the network part, and onSuccess runs only after the server accepts.
 */
internal fun submit(
    scope: CoroutineScope,
    clientApi: ClientApi,
    store: ClientStorage,
    slug: String,
    getDate: () -> LocalDate,
    getTime: () -> String?,
    fields: List<FieldDef>,
    values: SnapshotStateMap<String, String>,
    setError: (String?) -> Unit,
    setBooking: (Boolean) -> Unit,
    onSuccess: () -> Unit
) {
    // The previous message is cleared first, so only the result of this attempt is shown.
    setError(null)
    // A form without a phone field books with the stored phone.
    val phone = (values["phone"] ?: store.phone).trim()
    // Only +380 followed by exactly nine digits passes, e.g. +380501234567.
    if (!PHONE_RE.matches(phone)) {
        // The booking stops here with no request sent, and booking stays false.
        setError("Телефон має бути у форматі +380XXXXXXXXX"); return
    }
    // Fields hidden by the form are checked too. A hidden phone or name field passes because its
    // value was prefilled from storage. The first missing field found, in form order, names the
    // error.
    val missing = fields.firstOrNull { f -> f.required && values[f.id].isNullOrBlank() }
    if (missing != null) {
        setError("Заповніть поле: ${missing.label}"); return
    }
    // Set before the launch, so a second tap cannot start a second request while this one runs.
    setBooking(true)
    scope.launch {
        try {
            // All form values are sent, with "phone" replaced by the checked, trimmed phone. Date
            // and time are read when the coroutine runs, and time is read as non-null because the
            // button exists only when a time is chosen.
            clientApi.book(slug, getDate().toString(), getTime()!!, values.toMap() + ("phone" to phone))
            // запамʼятати імʼя/телефон, якщо ще не заповнено
            if (store.name.isBlank()) { values["name"]?.takeIf { it.isNotBlank() }?.let { store.name = it.trim() } }
            // A stored phone is never overwritten; only an empty one is filled from this booking.
            if (store.phone.isBlank()) store.phone = phone
            // Called after the storage updates, so the next booking screen already sees the saved
            // name and phone.
            onSuccess()
        } catch (e: Exception) {
            // When the exception has no message, the generic booking-error text is shown.
            setError(e.message ?: "Помилка бронювання")
        }
        // Cleared after both success and failure, so the button comes back even when the request
        // failed.
        setBooking(false)
    }
}

// Moves the selected day by delta, never into the past; reloads the month when it changes.
internal fun changeDay(
    scope: CoroutineScope, publicApi: DraletraApi, blocked: Boolean,
    delta: Long,
    getDate: () -> LocalDate, getMonth: () -> YearMonth,
    setDate: (LocalDate) -> Unit, setMonth: (YearMonth) -> Unit,
    daysStatus: MutableState<Map<LocalDate, DayColor>>,
    setTime: (String?) -> Unit, setLoading: (Boolean) -> Unit,
    setSlots: (List<Pair<String, Boolean>>) -> Unit
) {
    // delta is a signed number of days; the arrows pass -1 and 1.
    val newDate = getDate().plusDays(delta)
    // Compared with today's date at the moment of the call. For example, with today selected, -1
    // gives yesterday and nothing changes: not the date, not the slots.
    if (newDate.isBefore(LocalDate.now())) return
    // The date is set before loadSlots runs, so the getter inside it matches newDate and the
    // result is kept.
    setDate(newDate)
    // Stepping from a month's last day by +1 lands on the next month's first day, and the
    // calendar's month is moved to match.
    val m = YearMonth.from(newDate)
    if (m != getMonth()) {
        setMonth(m)
        // The month load runs in its own coroutine alongside the slot load; neither waits for the
        // other.
        scope.launch { loadMonth(publicApi, blocked, daysStatus, m) }
    }
    // Runs on every accepted step, whether or not the month changed.
    loadSlots(scope, publicApi, blocked, newDate, getDate, setSlots, setLoading, setTime)
}

// Colours the month's days from the public calendar; for a blocked client no day is free.
internal suspend fun loadMonth(
    publicApi: DraletraApi, blocked: Boolean,
    daysStatus: MutableState<Map<LocalDate, DayColor>>, month: YearMonth
) {
    // Any exception, from the network, a missing "date" key or an unparsable date, drops the whole
    // update.
    try {
        // Asks for the month from its first day for as many days as it has, for example day 1 and
        // a count of 30. A response without a "days" array leaves the map untouched.
        val arr = publicApi.days(month.atDay(1).toString(), month.lengthOfMonth()).optJSONArray("days") ?: return
        // The whole map is replaced, so days missing from this response lose their colour.
        daysStatus.value = (0 until arr.length()).associate { i ->
            val o = arr.getJSONObject(i)
            val status = o.optString("status", "")
            // Counts, when present, decide the colour; otherwise the status word does.
            val c = when {
                // A past day is always PAST, whatever its counts.
                status == "past" -> DayColor.PAST
                // The counts are used only when a "booked" key is present; otherwise the status
                // word alone decides.
                o.has("booked") -> {
                    // Missing total or free counts become 0.
                    val total = o.optInt("total", 0); val free = o.optInt("free", 0); val booked = o.optInt("booked", 0)
                    when {
                        // Example with total 8: free 0 and booked 8 give RED; free 0 and booked 0
                        // give CLOSED; free 8 and booked 0 give GREEN; free 3 and booked 5 give
                        // YELLOW.
                        total == 0 -> DayColor.CLOSED
                        free == 0 && booked > 0 -> DayColor.RED
                        free == 0 -> DayColor.CLOSED
                        booked == 0 -> DayColor.GREEN
                        else -> DayColor.YELLOW
                    }
                }
                else -> when (status) {
                    "green" -> DayColor.GREEN; "yellow" -> DayColor.YELLOW; "red" -> DayColor.RED
                    "beyond" -> DayColor.BEYOND
                    else -> DayColor.CLOSED
                }
            }
            // For a blocked client every day except past ones becomes CLOSED, after the colour is
            // worked out.
            LocalDate.parse(o.getString("date")) to if (blocked && c != DayColor.PAST) DayColor.CLOSED else c
        }
    } catch (e: Exception) { }
    // A failed load leaves the calendar as it was.
}

private fun onSlotClick(available: Boolean, time: String, setTime: (String?) -> Unit) {
    // недоступний слот не вибирається
    if (available) setTime(time)
}
