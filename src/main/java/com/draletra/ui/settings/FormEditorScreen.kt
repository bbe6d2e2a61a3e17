/*
 * Shows an editor where the settings owner edits the service presets and the client-facing booking
 * form fields, then sends both back to the admin settings API. A one-time LaunchedEffect reads the
 * settings into Compose state: slot length, presets, fields and the PRO flag. Every edit replaces
 * a whole list in that state. The bottom button calls save(), which turns the current lists into
 * JSON in a single request. The `loaded` flag links the two stages: saving stays disabled until a
 * load has fully succeeded. Field ids for new entries come from makeId, which checks them against
 * the ids already in `fields`.
 */
package com.draletra.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FormEditorScreen(onBack: () -> Unit, onSessionExpired: () -> Unit = {}) {
    val context = LocalContext.current
    // Remembered so storage is looked up once per composition, not on every recomposition.
    val auth = remember { AuthStorage.get(context) }
    val scope = rememberCoroutineScope()
    // The client is built once from the stored connection values, and a missing base URL or slug
    // becomes an empty string. A later change to AuthStorage does not reach this remembered
    // instance.
    val api = remember { DraletraApi(auth.baseUrl ?: "", auth.slug ?: "", auth.token) }

    var fields by remember { mutableStateOf<List<FormField>>(emptyList()) }
    var presets by remember { mutableStateOf<List<ServicePreset>>(emptyList()) }
    // Default slot length until the load replaces it. Presets with no minutes and the duration
    // picker's reset value both fall back to it.
    var slotMinutes by remember { mutableIntStateOf(30) }
    var newServiceName by remember { mutableStateOf("") }
    var newServiceMinutes by remember { mutableIntStateOf(30) }
    var loading by remember { mutableStateOf(true) }
    // True only after every part of the load has parsed. The save button depends on it, so a
    // failed load can never overwrite the server with empty lists.
    var loaded by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var saveMsg by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    var newLabel by remember { mutableStateOf("") }
    // Draft values for the "new field" card. They are reset after each successful add.
    var newType by remember { mutableStateOf("text") }
    var newRequired by remember { mutableStateOf(false) }
    var newOptions by remember { mutableStateOf("") }
    var newIcon by remember { mutableStateOf("") }
    var showNewEmojiPicker by remember { mutableStateOf(false) }
    // Starts true and is lowered only when the server sends a "pro" object with allowed=false. A
    // response with no "pro" key therefore leaves custom fields allowed.
    var proAllowed by remember { mutableStateOf(true) }

    // The Unit key runs the load once when the screen enters composition. It does not run again on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val s = api.adminSettings()
            // Inside a "pro" object, a missing "allowed" key also counts as allowed.
            s.optJSONObject("pro")?.let { proAllowed = it.optBoolean("allowed", true) }
            // Zero, negative or missing values fall back to 30. For example, slot_minutes = -15
            // gives 30, and 45 stays 45.
            slotMinutes = s.optInt("slot_minutes", 30).takeIf { it > 0 } ?: 30
            // The new-service duration picker starts on the slot length, so its default chip
            // matches the calendar grid.
            newServiceMinutes = slotMinutes
            val pArr = s.optJSONArray("service_presets") ?: JSONArray()
            // Presets are built first and filtered after. An entry {"minutes":60} with no name
            // becomes ServicePreset("", 60) and is then dropped by the blank-name filter.
            // getJSONObject throws if an element is not an object, and that lands in the generic
            // catch.
            presets = List(pArr.length()) { i ->
                val o = pArr.getJSONObject(i)
                // A preset without "minutes" takes the slot length loaded just above, so
                // slotMinutes must be assigned before this line.
                ServicePreset(o.optString("name", ""), o.optInt("minutes", slotMinutes))
            }.filter { it.name.isNotBlank() }
            val arr = s.optJSONArray("form_fields") ?: JSONArray()
            // Each field is read with defaults: type "text", enabled true, and required, builtin
            // and locked false. Missing options become an empty list, and placeholder and icon
            // become empty strings.
            fields = List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                val opts = o.optJSONArray("options")
                FormField(
                    o.optString("id"),
                    o.optString("label"),
                    o.optString("type", "text"),
                    o.optBoolean("enabled", true),
                    o.optBoolean("required", false),
                    o.optBoolean("builtin", false),
                    o.optBoolean("locked", false),
                    if (opts == null) emptyList() else List(opts.length()) { j -> opts.getString(j) },
                    o.optString("placeholder", ""),
                    o.optString("icon", ""),
                )
            }
            // Reached only if every array element parsed. A single malformed element skips this
            // and leaves saving disabled.
            loaded = true
        } catch (e: ApiException) {
            // ApiException is checked before the generic handler, so an HTTP 401 sends the user to
            // session expiry instead of showing an error. Any other code shows its message.
            if (e.httpCode == 401) onSessionExpired() else error = e.message
        } catch (e: Exception) {
            error = e.message
        }
        // Runs after success and after both catch branches, so the spinner always gives way to the
        // editor or the error.
        loading = false
    }

    // The save confirmation is shown for two seconds.
    LaunchedEffect(saveMsg) {
        // Keyed on saveMsg, so each new confirmation restarts the effect. If the message changes
        // during the delay, the old wait is cancelled.
        if (saveMsg != null) {
            delay(2000)
            saveMsg = null
        }
    }

    // Builds a unique id for a custom field from its label. Runs of characters that are not
    // letters (any script) or digits collapse to one underscore, and edge underscores are trimmed.
    // An empty result becomes "field", which is then cut to 32 characters. Example: "Car plate!"
    // gives "car_plate" and the id "c_car_plate". If that id is taken, the result is
    // "c_car_plate_2", then "_3", and so on. A label of "!!!" gives "c_field".
    fun makeId(label: String): String {
        val base = label.lowercase()
            .replace("[^\\p{L}0-9]+".toRegex(), "_")
            .trim('_')
            .ifEmpty { "field" }
            .take(32)
        // Uniqueness is checked only against the fields currently in memory, including ones added
        // but not yet saved.
        val taken = fields.map { it.id }.toSet()
        var i = 2
        var id = "c_$base"
        // The suffix counter starts at 2, so the plain id counts as the first one.
        while (taken.contains(id)) { id = "c_${base}_$i"; i++ }
        return id
    }

    // Sends the current presets and fields to the server. Only form_fields and service_presets are
    // in the body; slot_minutes and the PRO flag are not sent back.
    fun save() {
        // Set before the coroutine starts, so the button turns disabled on this same click.
        saving = true
        // Clears any earlier load, save or PRO message before the new attempt.
        error = null
        scope.launch {
            try {
                val fArr = JSONArray()
                // The builtin and locked flags are sent back as they were loaded, so they survive
                // the round trip. A blank label is sent as the field's id, so it is never empty.
                fields.forEach { f ->
                    fArr.put(
                        JSONObject()
                            .put("id", f.id)
                            .put("label", f.label.ifBlank { f.id })
                            .put("type", f.type)
                            .put("enabled", f.enabled)
                            .put("required", f.required)
                            .put("builtin", f.builtin)
                            .put("locked", f.locked)
                            .put("options", JSONArray(f.options))
                            .put("placeholder", f.placeholder)
                            .put("icon", f.icon)
                    )
                }
                // Presets are sent in list order. A preset replaced by name was moved to the end
                // when it was added.
                val pArr = JSONArray()
                presets.forEach { p -> pArr.put(JSONObject().put("name", p.name).put("minutes", p.minutes)) }
                // The request is built only from the state at the moment the coroutine runs.
                api.saveSettings(JSONObject().put("form_fields", fArr).put("service_presets", pArr))
                // Setting the message triggers the two-second effect above and turns the button
                // green.
                saveMsg = "Збережено"
            } catch (e: Exception) {
                // Every failure, including an API status, shows as text here. A message-less
                // exception gets the generic fallback.
                error = e.message ?: "Помилка збереження"
            }
            // Reset after success and after failure alike, so the button becomes usable again.
            saving = false
        }
    }

    // The header, scrollable body and bottom save bar are stacked in one column. The body's weight
    // keeps the save bar at the bottom.
    Column(Modifier.fillMaxSize().background(DraletraColors.background)) {
        Surface(color = Color.White, shadowElevation = 3.dp) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Column {
                    Text(
                        "Форма запису",
                        color = DraletraColors.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("Поля, які бачить клієнт", color = DraletraColors.muted, fontSize = 12.sp)
                }
            }
        }

        // While loading, only the spinner fills the space below the header.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Weight 1 lets the body take the remaining height, and the body scrolls on its own.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    shape = DraletraRadius.lg,
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "\uD83D\uDEE0 Послуги (стандартні цілі)",
                            color = DraletraColors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Підказки в полі «Ціль»; задають тривалість запису",
                            color = DraletraColors.muted,
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Shown only when the list is empty. The add controls below are always
                        // shown.
                        if (presets.isEmpty()) {
                            Text("Поки немає послуг", color = DraletraColors.muted, fontSize = 13.sp)
                        }
                        // The remove button filters by position, so two presets with equal names
                        // would still remove only the tapped one.
                        presets.forEachIndexed { idx, preset ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        preset.name,
                                        color = DraletraColors.textPrimary,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(durLabel(preset.minutes), color = DraletraColors.muted, fontSize = 12.sp)
                                }
                                IconButton(
                                    onClick = { presets = presets.filterIndexed { i, _ -> i != idx } },
                                    modifier = Modifier.size(30.dp),
                                ) {
                                    Icon(Icons.Filled.Close, contentDescription = null)
                                }
                            }
                            HorizontalDivider(color = DraletraColors.divider)
                        }
                        Spacer(Modifier.height(8.dp))
                        // Input is cut to 80 characters as it is typed.
                        OutlinedTextField(
                            value = newServiceName,
                            onValueChange = { newServiceName = it.take(80) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Назва послуги") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Тривалість", color = DraletraColors.textSecondary, fontSize = 12.sp)
                        // The chip set adds the current slot length to DURATIONS, removes a repeat
                        // and sorts. The slot length can always be picked even if the fixed list
                        // lacks it.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            (DURATIONS + slotMinutes).distinct().sorted().forEach { m ->
                                FilterChip(
                                    selected = newServiceMinutes == m,
                                    onClick = { newServiceMinutes = m },
                                    label = { Text(durLabel(m)) },
                                )
                            }
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // The same 2-character minimum on the trimmed name is checked both in
                            // onClick and in `enabled`, so whitespace-only names never add a
                            // preset.
                            TextButton(
                                onClick = {
                                    val nm = newServiceName.trim()
                                    if (nm.length < 2) return@TextButton
                                    // A preset with the same name (any case) is replaced.
                                    presets = presets.filter { !it.name.equals(nm, ignoreCase = true) } +
                                        ServicePreset(nm, newServiceMinutes)
                                    newServiceName = ""
                                    newServiceMinutes = slotMinutes
                                },
                                enabled = newServiceName.trim().length >= 2,
                            ) {
                                Text("Додати")
                            }
                        }
                    }
                }

                // Each card gets its field and whether it has a neighbour above and below. It also
                // gets three callbacks that replace, swap or remove by this index. Each writes a
                // new list to `fields`, because the state only sees assignments.
                fields.forEachIndexed { idx, field ->
                    FieldCard(
                        field,
                        idx > 0,
                        idx < fields.size - 1,
                        { nf ->
                            val list = fields.toMutableList()
                            // The card's edited copy replaces the original at its position; id and
                            // order are kept.
                            list[idx] = nf
                            fields = list
                        },
                        { dir ->
                            val j = idx + dir
                            // Moves out of range are ignored. For example, index 0 with direction
                            // -1 gives j = -1, and nothing changes.
                            if (j >= 0 && j < fields.size) {
                                val list = fields.toMutableList()
                                val tmp = list[idx]
                                list[idx] = list[j]
                                list[j] = tmp
                                fields = list
                            }
                        },
                        { fields = fields.filterIndexed { i, _ -> i != idx } },
                    )
                }

                Card(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    shape = DraletraRadius.lg,
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            "+ Нове поле",
                            color = DraletraColors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon button opens the picker dialog below. It shows the chosen
                            // icon, or "+" when none is set.
                            OutlinedButton(
                                onClick = { showNewEmojiPicker = true },
                                modifier = Modifier.size(56.dp),
                                shape = DraletraRadius.md,
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Text(newIcon.ifEmpty { "+" }, fontSize = 22.sp)
                            }
                            Spacer(Modifier.width(8.dp))
                            OutlinedTextField(
                                value = newLabel,
                                onValueChange = { newLabel = it.take(60) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Назва поля") },
                                singleLine = true,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Picking a type only changes the draft. Switching away from "select"
                            // hides the options box but keeps its text.
                            TYPE_LABELS.forEach { (t, l) ->
                                FilterChip(
                                    selected = newType == t,
                                    onClick = { newType = t },
                                    label = { Text(l) },
                                )
                            }
                        }
                        // The options box appears only for the "select" type, and only that type
                        // uses it when the field is added.
                        if (newType == "select") {
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = newOptions,
                                onValueChange = { newOptions = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Варіанти через кому") },
                                singleLine = true,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = newRequired, onCheckedChange = { newRequired = it })
                            Text(
                                "Обов'язкове для заповнення",
                                modifier = Modifier.weight(1f),
                                color = DraletraColors.textPrimary,
                                fontSize = 14.sp,
                            )
                            TextButton(
                                onClick = {
                                    // Custom fields are a PRO feature.
                                    if (!proAllowed) {
                                        // The PRO check comes before every other check. When it
                                        // fails, this message stays in the bottom bar until the
                                        // next save clears it.
                                        error = "Додаткові поля форми — функція ⭐ PRO. Оформіть підписку: Профіль → PRO."
                                        return@TextButton
                                    }
                                    val label = newLabel.trim()
                                    if (label.length < 2) return@TextButton
                                    val opts = if (newType == "select") {
                                        // Commas split the options, each is trimmed, blanks are
                                        // dropped, and at most 30 are kept. For example, "A, ,B,"
                                        // gives ["A", "B"].
                                        newOptions.split(",")
                                            .map { it.trim() }
                                            .filter { it.isNotBlank() }
                                            .take(30)
                                    } else {
                                        // Non-select fields always get an empty options list,
                                        // whatever is in the box.
                                        emptyList()
                                    }
                                    if (newType == "select" && opts.isEmpty()) return@TextButton
                                    fields = fields + FormField(
                                        makeId(label),
                                        label,
                                        newType,
                                        true,
                                        newRequired,
                                        false,
                                        false,
                                        opts,
                                        "",
                                        newIcon,
                                    )
                                    newLabel = ""
                                    newOptions = ""
                                    newRequired = false
                                    newType = "text"
                                    newIcon = ""
                                },
                                enabled = newLabel.trim().length >= 2,
                            ) {
                                Text("Додати поле")
                            }
                        }
                    }
                }
                Spacer(Modifier.height(80.dp))
            }
        }

        if (showNewEmojiPicker) {
            // The dialog gets the current icon, a select callback that stores the choice and
            // closes, and a dismiss callback that only closes.
            EmojiPickerDialog(
                newIcon,
                {
                    newIcon = it
                    showNewEmojiPicker = false
                },
                { showNewEmojiPicker = false },
            )
        }

        // The save bar sits outside the scrolling body, so it is visible whatever the scroll
        // position.
        Surface(color = Color.White, shadowElevation = 8.dp) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // One error slot serves load failures, save failures and the PRO message.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    Spacer(Modifier.height(4.dp))
                }
                // Disabled while saving so two saves cannot overlap. It is also disabled until the
                // settings have loaded, so the empty lists of a failed load cannot be sent.
                Button(
                    onClick = { save() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving && loaded,
                    shape = DraletraRadius.xl,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (saveMsg != null) DraletraColors.green else DraletraColors.textPrimary
                    ),
                ) {
                    // A save in progress takes priority. Otherwise the two-second confirmation
                    // shows, and then the default label.
                    Text(
                        if (saving) "Збереження…" else saveMsg ?: "Зберегти",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
