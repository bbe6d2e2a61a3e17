/*
 * Builds the specialist's schedule and booking settings section. It loads the stored settings once
 * into Compose state holders, and each edit rewrites one holder and then starts a full save.
 * autoSave reads every holder at call time, builds one JSON payload and sends it on the
 * composition's coroutine scope. It reports through the shared saving, saveError and saveMsg
 * states that the body displays. TimeField and AddOverrideRow supply the time and date inputs, and
 * DayOverrideList receives the same holders as autoSave.
 */
package com.draletra.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.ui.clients.DatePickerBox
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Дні тижня в порядку показу: ключ weekday_schedule і підпис.
internal val WEEKDAYS = listOf("mon" to "Пн", "tue" to "Вт", "wed" to "Ср", "thu" to "Чт", "fri" to "Пт", "sat" to "Сб", "sun" to "Нд")

// Ключ налаштувань зі спеціальними днями: [{date, closed, start, end}].
internal const val OVERRIDES_KEY = "date_overrides"

/**
 * Графік роботи, крок запису, бронювання наперед і спеціальні дні. Кожна зміна одразу
 * зберігається (autoSave); вхід у редактор форми запису.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpecialistSettingsBody(onOpenFormEditor: () -> Unit, onSessionExpired: () -> Unit) {
    val context = LocalContext.current
    val auth = remember { AuthStorage.get(context) }
    // This scope is tied to this composition, so a save launched on it is cancelled if the section
    // leaves composition.
    val scope = rememberCoroutineScope()
    // remember without keys builds the client once from the auth values read at that moment; later
    // changes in storage are not seen while this body stays composed.
    val api = remember { DraletraApi(auth.baseUrl ?: "", auth.slug ?: "", auth.token) }

    // The section starts collapsed each time this body enters composition.
    var expanded by remember { mutableStateOf(false) }
    // loading and loaded together give three states: loading; failed (both false); ready (loading
    // false, loaded true).
    var loading by remember { mutableStateOf(true) }
    var loaded by remember { mutableStateOf(false) }
    // These are kept as state holders rather than delegated vars because autoSave and
    // DayOverrideList take the holders themselves and write through them.
    val schedule = remember { mutableStateOf<Map<String, DaySchedule>>(emptyMap()) }
    val overrides = remember { mutableStateOf<List<DayOverride>>(emptyList()) }
    // A chip shows as selected only when this equals 15, 20, 30 or 60; a loaded value such as 45
    // leaves every chip unselected.
    val slotMinutes = remember { mutableIntStateOf(30) }
    // The days field is kept as text so it can be empty while typing; autoSave converts it to a
    // number.
    val maxDays = remember { mutableStateOf("30") }
    // Last value of the days field that was saved or loaded; a blur without an edit sends nothing.
    var savedMaxDays by remember { mutableStateOf("30") }
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf("") }
    val saveMsg = remember { mutableStateOf("") }

    // The Unit key never changes, so the load runs once per entry into composition.
    LaunchedEffect(Unit) {
        try {
            val s = api.adminSettings()
            val w = s.optJSONObject("weekday_schedule") ?: JSONObject()
            // A day missing from the response is shown closed, 09:00–18:00.
            schedule.value = WEEKDAYS.associate { (k, _) ->
                val d = w.optJSONObject(k)
                // Each day falls back field by field, so a day sent without "open" is shown closed
                // with whatever hours it has.
                k to DaySchedule(d?.optBoolean("open", false) ?: false, d?.optString("start", "09:00") ?: "09:00", d?.optString("end", "18:00") ?: "18:00")
            }
            // A missing, zero or negative slot length becomes 30, so 0 gives 30 and 45 stays 45.
            slotMinutes.intValue = s.optInt("slot_minutes", 30).takeIf { it > 0 } ?: 30
            // savedMaxDays is synced here. Otherwise a loaded 14 would differ from the initial
            // "30", and the first blur would start a save.
            maxDays.value = s.optInt("max_booking_days", 30).toString(); savedMaxDays = maxDays.value
            val arr = s.optJSONArray(OVERRIDES_KEY) ?: JSONArray()
            // Sorting compares the date strings, which gives calendar order only for fixed-width
            // forms such as yyyy-MM-dd.
            overrides.value = List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                DayOverride(o.optString("date"), o.optBoolean("closed", false), o.optString("start", "09:00"), o.optString("end", "18:00"))
            }.sortedBy { it.date }
            loaded = true
        } catch (e: ApiException) {
            // On 401 only onSessionExpired runs, and saveError keeps its previous text.
            if (e.httpCode == 401) onSessionExpired() else saveError.value = e.message ?: "Помилка завантаження"
        } catch (e: Exception) {
            saveError.value = e.message ?: "Помилка завантаження"
        }
        // Reached after success or either caught failure, so the spinner ends in each of those
        // cases.
        loading = false
    }

    // The confirmation is cleared two seconds after it was last set.
    LaunchedEffect(saveMsg.value) {
        if (saveMsg.value.isNotEmpty()) { delay(2000); saveMsg.value = "" }
    }

    // Every control calls this one helper with the same nine holders. It reads their values when
    // called, which is why each handler updates state before calling save.
    fun save() = autoSave(scope, saving, saveError, api, schedule, overrides, slotMinutes, maxDays, saveMsg)

    SettingsSection(
        title = "🗓 Графік і запис",
        expanded = expanded,
        onToggle = { expanded = !expanded }
    ) {
        // Nothing can be edited (and so nothing saved) before the stored settings are loaded; a
        // failed load shows only its error.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp))
            }
        } else if (!loaded) {
            Text(saveError.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        } else {
            Text("Графік роботи", color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            WEEKDAYS.forEach { (k, label) ->
                val d = schedule.value[k] ?: DaySchedule(false, "09:00", "18:00")
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = d.open, onCheckedChange = {
                        schedule.value = schedule.value + (k to d.copy(open = it)); save()
                    })
                    Spacer(Modifier.width(6.dp))
                    Text(label, Modifier.width(28.dp), color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // A closed day keeps its hours but hides them. A time is saved once it is complete (HH:MM).
                    if (d.open) {
                        // d is the day as drawn in this composition, so each field copies it and
                        // changes only its own time.
                        TimeField(d.start) { t -> schedule.value = schedule.value + (k to d.copy(start = t)); if (t.length == 5) save() }
                        Text("–", Modifier.padding(horizontal = 6.dp), color = DraletraColors.muted, fontSize = 14.sp)
                        TimeField(d.end) { t -> schedule.value = schedule.value + (k to d.copy(end = t)); if (t.length == 5) save() }
                    } else {
                        Text("вихідний", Modifier.weight(1f), color = DraletraColors.muted, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("Інтервал запису", color = DraletraColors.textSecondary, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(15, 20, 30, 60).forEach { m ->
                    FilterChip(
                        selected = slotMinutes.intValue == m,
                        onClick = { if (slotMinutes.intValue != m) { slotMinutes.intValue = m; save() } },
                        label = { Text("$m хв") },
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = maxDays.value,
                onValueChange = { maxDays.value = it.filter(Char::isDigit).take(3) },
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    // Saving on focus loss rather than per keystroke means typing 120 sends one
                    // request instead of three for 1, 12 and 120.
                    if (!it.isFocused && maxDays.value != savedMaxDays) { savedMaxDays = maxDays.value; save() }
                },
                label = { Text("Бронювання наперед, днів") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            Text("Спеціальні дні", color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // Built once without keys. It holds the state holders rather than their values, so
            // later edits still reach it.
            val overrideList = remember {
                DayOverrideList(scope, api, overrides, saving, saveError, schedule, slotMinutes, maxDays, saveMsg)
            }
            overrideList()
            // In the ready state the error shows here under the form; in the failed state the same
            // text shows alone above.
            if (saveError.value.isNotEmpty()) {
                Spacer(Modifier.height(6.dp)); Text(saveError.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // While a save runs, the progress text takes the place of the confirmation.
            if (saving.value || saveMsg.value.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(if (saving.value) "Збереження…" else saveMsg.value, color = if (saving.value) DraletraColors.muted else DraletraColors.green, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The editor button sits outside the loading branches, so it works while settings load and
        // after a failed load.
        OutlinedButton(onClick = onOpenFormEditor, modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.xl) {
            Text("📝 Форма запису і послуги")
        }
    }
}

/**
 * Sends the schedule, slot length, days ahead and overrides together; days ahead that is not a
 * number shows only the error.
 */
fun autoSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    saveError: MutableState<String>,
    api: DraletraApi,
    schedule: MutableState<Map<String, DaySchedule>>,
    overrides: MutableState<List<DayOverride>>,
    slotMinutes: MutableIntState,
    maxDays: MutableState<String>,
    saveMsg: MutableState<String>,
) {
    // A blank or non-numeric days field stops before anything is sent and leaves saving false; ""
    // fails, while "045" gives 45.
    val days = maxDays.value.toIntOrNull() ?: run { saveError.value = "Бронювання наперед: вкажіть число днів"; return }
    // The previous error is cleared only after validation passes, so a rejected days value keeps
    // its message.
    saving.value = true; saveError.value = ""
    // Read now, so an edit made while the request runs goes out with the next save.
    val sched = JSONObject()
    schedule.value.forEach { (k, d) -> sched.put(k, JSONObject().put("open", d.open).put("start", d.start).put("end", d.end)) }
    val ovs = JSONArray()
    overrides.value.forEach { ovs.put(JSONObject().put("date", it.date).put("closed", it.closed).put("start", it.start).put("end", it.end)) }
    val payload = JSONObject()
        .put("weekday_schedule", sched)
        .put("slot_minutes", slotMinutes.intValue)
        .put("max_booking_days", days)
        .put(OVERRIDES_KEY, ovs)
    // saving is set before launch, so the progress text shows from the moment the request is
    // queued.
    scope.launch {
        try {
            api.saveSettings(payload)
            saveMsg.value = "Збережено ✓"
        } catch (e: Exception) {
            saveError.value = e.message ?: "Помилка збереження"
        }
        // Cleared on both the success and error paths, so the progress text ends once the request
        // returns.
        saving.value = false
    }
}

/** Рядок додавання спеціального дня: дата, «закрито» або години. */
@Composable
fun AddOverrideRow(onAdd: (DayOverride) -> Unit) {
    // Form state is local, and an add resets only the date, so the closed flag and the hours carry
    // over to the next entry.
    var date by remember { mutableStateOf("") }
    // Starts as closed, so a date alone is enough to enable adding.
    var closed by remember { mutableStateOf(true) }
    var start by remember { mutableStateOf("09:00") }
    var end by remember { mutableStateOf("18:00") }
    DatePickerBox(value = date, onValueChange = { date = it }, label = "Дата")
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = closed, onCheckedChange = { closed = it })
        Text("Закрито", color = DraletraColors.textPrimary, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        // Hours are hidden for a closed day but keep their values and are still passed in the
        // DayOverride.
        if (!closed) {
            TimeField(start) { start = it }
            Text("–", Modifier.padding(horizontal = 6.dp), color = DraletraColors.muted, fontSize = 14.sp)
            TimeField(end) { end = it }
        }
        // Times compare as zero-padded HH:mm strings, which matches time order: "18:00" > "09:00"
        // enables the button, and equal times do not.
        Spacer(Modifier.weight(1f))
        // A date is needed, and an open day must end after it starts.
        TextButton(
            onClick = { onAdd(DayOverride(date, closed, start, end)); date = "" },
            enabled = date.isNotBlank() && (closed || (start.length == 5 && end.length == 5 && end > start)),
        ) { Text("Додати") }
    }
}
