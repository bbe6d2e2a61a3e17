/*
 * Renders a two-stage form for booking one time slot: first the duration chips and the computed
 * start–end time, then, after "Далі" sets expanded, inputs for name, phone, purpose and custom
 * fields. Every edit is reported through a callback, and the caller decides the new values. Name
 * and phone edits set activeField, which controls where the shared client suggestion card appears.
 * The submit button checks the phone format, sets loading, and calls onSubmit with a result
 * callback that clears loading and shows the returned message.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.model.TimeSlot
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import com.draletra.util.normalizeUaSubscriber
import kotlin.math.roundToInt

/**
 * All form state lives in the caller, so this content only reads it and reports edits through the
 * on*Change callbacks. Values survive this content being recomposed or rebuilt.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CreateBookingDialogContent(
    slot: TimeSlot,
    onDismiss: () -> Unit,
    mergedClientSuggestions: List<ClientSuggestion>,
    customValues: MutableMap<String, String>,
    durationOptions: List<Int>,
    duration: Int,
    onDurationChange: (Int) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    activeField: Int,
    onActiveFieldChange: (Int) -> Unit,
    onClientPickedChange: (Boolean) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    onPickClient: (ClientSuggestion) -> Unit,
    purpose: String,
    onPurposeChange: (String) -> Unit,
    onPurposePickedChange: (Boolean) -> Unit,
    servicePresets: List<Pair<String, Int>>,
    purposeSuggestions: List<String>,
    onPurposeSuggestionsChange: (List<String>) -> Unit,
    slotMinutes: Int,
    customFields: List<FormFieldDef>,
    error: String?,
    onErrorChange: (String?) -> Unit,
    onSubmit: (String, String, String?, Int, Map<String, String>, onResult: (String?) -> Unit) -> Unit,
    loading: Boolean,
    onLoadingChange: (Boolean) -> Unit,
) {
        // The outer column keeps the title row and the bottom buttons in fixed positions. The
        // inner column takes the remaining height through weight(1f), so only the form in between
        // scrolls.
        Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
        // Заголовок + ✕.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title shows the slot start time in HHMM format. weight(1f) lets the title fill
            // the row, which pushes the close button to the right edge.
            Text(
                "Новий запис на ${slot.time.format(HHMM)}",
                modifier = Modifier.weight(1f),
                color = DraletraColors.textPrimary,
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            // The close icon calls onDismiss directly and has no enabled flag, unlike the
            // "Скасувати" button below.
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Filled.Close, contentDescription = "Закрити",
                    tint = DraletraColors.textSecondary,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Форма прокручувана (скрол тільки тут).
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Тривалість — першою: слот = старт, кінець рахується автоматично.
            Text("Скільки часу займе?", color = DraletraColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The options and the current value come from the caller. A chip selection changes
                // the duration only through onDurationChange.
                DurationChips(durationOptions, duration, onDurationChange)
            }
            Spacer(Modifier.height(8.dp))
            // The end time is the start plus duration minutes. For example, a 10:00 slot with
            // duration 90 shows "10:00 – 11:30". The label updates whenever the caller passes a
            // new duration.
            Text(
                "🕐 ${slot.time.format(HHMM)} – ${slot.time.plusMinutes(duration.toLong()).format(HHMM)}",
                color = DraletraColors.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Спершу лише тривалість і «Далі»; після «Далі» — повна форма.
            if (!expanded) {
                // «Далі» на всю ширину.
                Spacer(Modifier.height(12.dp))
                // This full-width surface and the right-hand bottom button both call
                // onExpandedChange(true). Either one reveals the rest of the form.
                Surface(
                    onClick = { onExpandedChange(true) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = DraletraRadius.lg,
                    color = Color(0xFFF1F8E9),
                ) {
                    Text(
                        "Далі", color = DraletraColors.greenDark, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(vertical = 16.dp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            } else {
            Spacer(Modifier.height(12.dp))
            // Typing a name marks field 0 as active and reports the client as no longer picked. A
            // client chosen earlier therefore stops counting as selected once the text is edited.
            OutlinedTextField(
                value = name,
                onValueChange = {
                    onNameChange(it); onActiveFieldChange(0); onClientPickedChange(false)
                },
                label = { Text("Ім'я клієнта") },
                modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onActiveFieldChange(0) },
                singleLine = true,
            )
            // Підказки показуються лише під активним полем; фокус перемикає, під яким.
            if (activeField == 0 && mergedClientSuggestions.isNotEmpty()) {
                // The same merged suggestion list is used for both the name field and the phone
                // field. Only the card under the active field is drawn, so at most one card shows
                // at a time.
                SuggestionsCard(mergedClientSuggestions, onPickClient)
            }
            Spacer(Modifier.height(8.dp))
            // Телефон: префікс «+380» фіксований, у полі — лише локальна частина (до 9 цифр).
            val ph = phone.filter(Char::isDigit).removePrefix("380").take(9)
            // The field shows ph, the stored phone reduced to digits with a leading "380" removed
            // and cut to 9 characters. For example, "+380 67 123 4567" becomes "380671234567" and
            // then "671234567". Each edit rebuilds the stored phone as "+380" followed by
            // normalizeUaSubscriber of the typed text.
            OutlinedTextField(
                value = ph,
                onValueChange = { v ->
                    onActiveFieldChange(1); onClientPickedChange(false)
                    onPhoneChange("+380" + normalizeUaSubscriber(v))
                },
                label = { Text("Телефон") }, prefix = { Text("+380", color = DraletraColors.textSecondary) },
                modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onActiveFieldChange(1) },
                singleLine = true,
            )
            // The card appears here only when focus or typing has made the phone field active
            // (activeField == 1).
            if (activeField == 1 && mergedClientSuggestions.isNotEmpty()) {
                SuggestionsCard(mergedClientSuggestions, onPickClient)
            }
            Spacer(Modifier.height(8.dp))
            // «Як підписати?» — мета запису.
            OutlinedTextField(
                value = purpose,
                onValueChange = {
                    onPurposeChange(it); onPurposePickedChange(false)
                },
                label = { Text("Як підписати?") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // Пресети фільтруються за введеним текстом; точний збіг не показується.
            val q = purpose.trim().lowercase()
            // An empty query shows every preset. Otherwise a preset stays only if its lowercased
            // title contains the trimmed, lowercased purpose. A preset whose title equals the
            // trimmed purpose, ignoring case, is always hidden.
            val shownPresets = servicePresets.filter {
                (q.isEmpty() || it.first.lowercase().contains(q)) && !it.first.equals(purpose.trim(), ignoreCase = true)
            }
            // Дедуп: підказка не дублює наявний пресет.
            val presetKeys = servicePresets.map { it.first.lowercase() }.toSet()
            // Server or history suggestions are dropped when they match a preset title
            // case-insensitively. An entry that is also a preset is therefore shown only once, as
            // the preset chip.
            val shownSugg = purposeSuggestions.filter { it.lowercase() !in presetKeys }
            // The chip row and its spacer are drawn only if at least one preset or suggestion
            // survives the filters.
            if (shownPresets.isNotEmpty() || shownSugg.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Each preset pairs a title with a price per slot. The price is rescaled to
                    // the chosen duration, capped at one hour. With slotMinutes 30 and price 200,
                    // duration 90 uses 60 minutes and shows "₴400/год". Duration 45 uses 45
                    // minutes and shows "₴300/45 хв".
                    shownPresets.forEach { (title, price) ->
                        val (minsUnit, minutesPart) = when {
                            duration >= 60 -> 60 to "год"
                            duration > 1 -> duration to "$duration хв"
                            else -> duration to ""
                        }
                        val amt = ((minsUnit.toFloat() / slotMinutes) * price.toFloat()).roundToInt()
                        NameChip(title, "₴$amt/$minutesPart", Color(0xFF1B4332)) {
                            // A preset tap sets the purpose to "title — amt грн", or appends that
                            // line after the existing text, and marks the purpose as picked. The
                            // filter then searches titles for the whole purpose text, so a preset
                            // stays visible only if its title contains that text.
                            onPurposeChange(if (purpose.isBlank()) "$title — $amt грн"
                                else "${purpose.trimEnd()}\n$title — $amt грн"); onPurposePickedChange(true)
                        }
                    }
                    // These chips are tagged "новий" in a separate colour to set them apart from
                    // the priced presets.
                    shownSugg.forEach { s ->
                        NameChip(s, "новий", Color(0xFF52B788)) {
                            // A suggestion replaces the whole purpose and leaves it marked as not
                            // picked. Clearing the suggestion list through the callback removes
                            // these chips right after the choice.
                            onPurposeChange(s); onPurposePickedChange(false); onPurposeSuggestionsChange(emptyList())
                        }
                    }
                }
            }
            // Кастомні поля форми; значення йдуть у submit.
            if (customFields.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Custom field edits are written straight into the caller's mutable map instead of
                // through an on*Change callback. Submit reads the map later as a snapshot.
                CustomFormFieldInputs(customFields, customValues) { id, v -> customValues[id] = v }
            }
            }
        }
        // Помилка — під скролом, над кнопками.
        error?.let {
            // The caller holds the error. It is set by a failed phone check or by the message
            // returned from onSubmit, and it stays visible outside the scroll area.
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Spacer(Modifier.height(14.dp))
        // «Скасувати» + «Далі»/«Записати» в ряд.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Cancel is disabled while loading, so the dialog cannot be cancelled this way during
            // a submit.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), enabled = !loading) { Text("Скасувати") }
            // Before expansion the right button only expands the form, so submission is impossible
            // until the full form is visible. After expansion it submits: the name is trimmed, and
            // a blank purpose becomes null. customValues.toMap() passes a copy, so later edits do
            // not change the submitted values. The result callback clears loading and sets the
            // error to the returned message, and a null message shows nothing.
            if (!expanded) Button(
                onClick = { onExpandedChange(true) },
                modifier = Modifier.weight(1f),
                shape = DraletraRadius.xl,
                colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
            ) {
                Text("Далі")
            } else Button(
                onClick = {
                    onErrorChange(null)
                    if (!Regex("^\\+380\\d{9}$").matches(phone)) {
                        // The phone must be exactly "+380" plus 9 digits. This also applies to a
                        // phone taken from a client suggestion that could not be normalized. The
                        // error is cleared at the start of each tap, so only
                        // the latest message shows.
                        onErrorChange("Телефон має бути у форматі +380XXXXXXXXX")
                        // The early return skips onLoadingChange(true) and onSubmit. A rejected
                        // phone therefore leaves the button enabled, and only the error is shown.
                        return@Button
                    }
                    onLoadingChange(true)
                    onSubmit(
                        name.trim(), phone, purpose.trim().ifBlank { null }, duration, customValues.toMap(),
                        { msg -> onLoadingChange(false); onErrorChange(msg) },
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = !loading,
                shape = DraletraRadius.xl,
                colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
            ) {
                // While loading is true the button is also disabled, which blocks repeat taps
                // until the result callback clears loading.
                SubmitButtonLabel(loading)
            }
        }
        } // кінець Column(20dp padding)
}
