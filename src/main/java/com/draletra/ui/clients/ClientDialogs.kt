/*
 * Builds the two client dialogs: a card for editing one client and an editor for the list of
 * custom client fields. The card holds its editable values in local Compose state keyed by the
 * client's phone and turns them into a pipe-joined snapshot string. On dismissal it calls onSave
 * only when that string differs from the last saved one, while booking status goes to onSetStatus
 * on each tap. The field editor works on its own copy of the field list, builds new ids with
 * makeId against that same list, and hands the entries with non-blank labels to onSave. Both
 * dialogs show failures from an error callback as a red line at the bottom.
 */
package com.draletra.ui.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/** Ярлык даты для списка истории: "ДД.ММ.ГГГГ" для ISO-даты, иначе строка как есть. */
private fun dateLabel(iso: String): String =
    if (iso.length == 10) "${iso.substring(8)}.${iso.substring(5, 7)}.${iso.take(4)}" else iso

/**
 * Одна опция статуса: выбранная закрашена в цвет статуса,
 * невыбранная — подложка surface с обводкой divider.
 */
@Composable
private fun StatusOption(
    label: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    big: Boolean = false,
) {
    val shape = DraletraRadius.md
    // The text colour is picked by Color value equality. Unselected options use the primary text
    // colour, and a selected option gets white text unless its fill equals DraletraColors.yellow.
    val textColor = when {
        !selected -> DraletraColors.textPrimary
        color == DraletraColors.yellow -> DraletraColors.textPrimary  // на жёлтом — основной цвет текста
        else -> Color.White
    }
    // Clip, background and border share one shape, so the fill and the outline follow the same
    // corners. Padding comes after clickable, so the padded area is part of the tap target. big
    // only raises vertical padding from 12 to 16 dp and the font size from 14 to 16 sp.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) color else DraletraColors.surface)
            .border(1.dp, if (selected) color else DraletraColors.divider, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = if (big) 16.dp else 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // With soft wrap off and one line, each option stays a single row. In the card three
        // options split the width by weight, so a long label is clipped rather than wrapped.
        Text(
            label,
            color = textColor,
            fontSize = if (big) 16.sp else 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Карточка клиента: аватар, телефон, отметка постоянного клиента,
 * описание, дополнительные поля, статус записи и история записей.
 * При закрытии изменения сохраняются, если отличаются от последнего
 * сохранённого снимка.
 */
@Composable
fun ClientEditDialog(
    client: Client,
    fields: List<ClientField>,
    formFields: List<ClientField> = emptyList(),
    history: List<BookingBrief>?,
    onDismiss: () -> Unit,
    onSave: (name: String, note: String, regular: Boolean, extra: Map<String, String>, onError: (String) -> Unit) -> Unit,
    onCall: () -> Unit,
    onSetStatus: (String) -> Unit = {},
) {
    // Все поля сохраняются разом при закрытии.
    var name by remember(client.phone) { mutableStateOf(client.masterName) }
    // Every editable value is remembered with client.phone as its key. Showing a client with a
    // different phone rebuilds them from that client, while the same phone keeps the edits across
    // recompositions.
    var note by remember(client.phone) { mutableStateOf(client.note) }
    var regular by remember(client.phone) { mutableStateOf(client.regular) }
    var status by remember(client.phone) { mutableStateOf(client.bookingStatus) }
    // Only ids present in fields get an entry. Extras of the client under other ids are not
    // copied, so they are not part of the map passed to onSave.
    val extraValues = remember(client.phone) {
        // The map is seeded from `fields`, the card's own custom fields, and a missing extra
        // becomes "".
        mutableStateMapOf<String, String>().apply { fields.forEach { put(it.id, client.extra[it.id] ?: "") } }
    }
    // loading and error have no key, so they outlive a change of client. error is set only by the
    // onSave failure callback and nothing in this card clears it.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // photoOpen drives the full-size photo dialog below. showAll expands the history past three
    // rows and resets only when the phone key changes.
    var photoOpen by remember(client.phone) { mutableStateOf(false) }
    var showAll by remember(client.phone) { mutableStateOf(false) }
    // Снимок последних сохранённых значений.
    var savedSnapshot by remember(client.phone) {
        // The seed uses the client's stored values in the same order and format as snapshot(), so
        // an untouched card compares equal and closing it saves nothing. Example: name Ann, empty
        // note, regular false and two fields valued 5 and missing give "Ann||false|5|". Status is
        // not part of the snapshot.
        mutableStateOf(
            "${client.masterName}|${client.note}|${client.regular}|" +
                fields.joinToString("|") { client.extra[it.id] ?: "" }
        )
    }
    val config = LocalConfiguration.current
    // The cap is 90% of the screen height in dp, so an 800 dp screen gives 720 dp. Both the card
    // and its scrolling column are limited to it.
    val maxH = (config.screenHeightDp * 0.9f).dp

    // Снимок текущих значений карточки.
    fun snapshot(): String =
        "$name|$note|$regular|" + fields.joinToString("|") { extraValues[it.id] ?: "" }

    // Сохраняет карточку, только если она изменилась с последнего сохранения.
    fun saveCard(): Boolean {
        // The snapshot holds untrimmed text while onSave gets the trimmed name and note. Adding
        // only trailing spaces therefore still counts as a change and starts a save.
        val snap = snapshot()
        if (snap == savedSnapshot) return false
        // The stored snapshot moves forward before onSave runs, so it records the values sent.
        // Dismissing again with the same values then takes the no-change path and calls onDismiss.
        savedSnapshot = snap
        // extraValues.toMap() passes a plain copy of the state map, so later edits in the card do
        // not alter what this call received.
        onSave(name.trim(), note.trim(), regular, extraValues.toMap()) { msg -> error = msg }
        return true
    }

    // A started save closes the card itself once the server accepts it; on failure the card
    // stays open with the error at the bottom.
    fun closeWithSave() {
        // With no change the card closes at once. When a save was started, onDismiss is not called
        // here.
        if (!saveCard()) onDismiss()
    }

    // A tap outside and the back press both go through closeWithSave, so either dismissal request
    // of the card saves pending edits first.
    Dialog(onDismissRequest = { closeWithSave() }) {
        // imePadding lifts the card above the keyboard. The inner column scrolls because the
        // card's height is capped.
        Card(
            modifier = Modifier.fillMaxWidth().heightIn(max = maxH).imePadding(),
            shape = DraletraRadius.lg,
            colors = CardDefaults.cardColors(containerColor = DraletraColors.surface),
        ) {
            Column(
                Modifier.heightIn(max = maxH).verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 16.dp),
            ) {
                // Шапка: аватар (фото из приложения), телефон и отметка постоянного клиента.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The avatar gets null instead of a blank URL. Its name falls back from the
                    // typed name to the stored name to the phone, so it follows edits live.
                    ClientAvatar(
                        url = client.appAvatarUrl.takeIf { it.isNotBlank() },
                        name = name.ifBlank { client.masterName }.ifBlank { client.phone },
                        size = 80.dp,
                        onClick = { photoOpen = true },
                    )
                    Spacer(Modifier.width(16.dp))
                    Column {
                        // Tapping the phone number calls onCall. The number itself is not editable
                        // in this card.
                        Text(
                            client.phone,
                            color = DraletraColors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp,
                            modifier = Modifier.clickable(onClick = onCall),
                        )
                        // A zero-width Spacer with padding only adds vertical space. The same
                        // pattern makes the other gaps below.
                        Spacer(Modifier.width(0.dp).padding(vertical = 4.dp))
                        // Переключатель постоянного клиента.
                        Row(
                            Modifier.clip(DraletraRadius.md)
                                .background(if (regular) DraletraColors.yellow else DraletraColors.surface)
                                .border(1.dp, if (regular) DraletraColors.yellow else DraletraColors.divider, DraletraRadius.md)
                                .clickable { regular = !regular }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // When on, the toggle is filled yellow with a solid star; when off, it
                            // is outlined with an amber empty star. It only flips local state,
                            // which is saved with the rest of the card.
                            Text(if (regular) "★" else "☆", color = if (regular) DraletraColors.textPrimary else DraletraColors.amber, fontSize = 16.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(if (regular) "Постійний" else "Звичайний", color = DraletraColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.width(0.dp).padding(top = 16.dp))

                // Имя.
                DraletraTextField(
                    value = name,
                    label = "Ім'я",
                    leadingIcon = "▶",
                    onValueChange = { name = it },
                )
                // Описание.
                DraletraTextField(
                    value = note,
                    label = "Опис",
                    minLines = 5,
                    onValueChange = { note = it },
                )

                // Дополнительные поля: выбор, дата или текстовое поле.
                fields.forEach { f ->
                    when {
                        // A select field with an empty options list falls through to the plain
                        // text field.
                        f.fieldType == "select" && f.options.isNotEmpty() -> {
                            DraletraSelect(
                                label = f.label,
                                options = f.options,
                                value = extraValues[f.id] ?: "",
                                onValueChange = { extraValues[f.id] = it },
                            )
                        }
                        f.fieldType == "date" -> {
                            // The date is stored as whatever string DatePickerBox reports, in the
                            // same map as the other extras.
                            DatePickerBox(
                                value = extraValues[f.id] ?: "",
                                onValueChange = { extraValues[f.id] = it },
                                label = f.label,
                                optional = true,
                            )
                        }
                        else -> {
                            // Number fields keep only digits and dots, so typing "12,5a" stores
                            // "125". Phone and other types store input unchanged and differ only
                            // in keyboard type.
                            DraletraTextField(
                                value = extraValues[f.id] ?: "",
                                label = f.label,
                                onValueChange = { nv ->
                                    extraValues[f.id] = when (f.fieldType) {
                                        "number" -> nv.filter { it.isDigit() || it == '.' }
                                        "phone" -> nv
                                        else -> nv
                                    }
                                },
                                keyboardType = when (f.fieldType) {
                                    "number" -> KeyboardType.Number
                                    "phone" -> KeyboardType.Phone
                                    else -> KeyboardType.Text
                                },
                                singleLine = true,
                            )
                        }
                    }
                }

                // Статус записи: три опции, изменение отправляется сразу.
                Spacer(Modifier.width(0.dp).padding(top = 8.dp))
                // Each option writes local status first so the highlight moves at once, then calls
                // onSetStatus with the same code. These codes are the ones the history rows test
                // for their icons.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    StatusOption("▶ Очiкується", DraletraColors.amber,
                        status == "pending", { status = "pending"; onSetStatus("pending") }, Modifier.weight(1f))
                    StatusOption("✓ Прийшов", DraletraColors.green,
                        status == "visited", { status = "visited"; onSetStatus("visited") }, Modifier.weight(1f))
                    StatusOption("✕ Не прийшов", DraletraColors.red,
                        status == "no_show", { status = "no_show"; onSetStatus("no_show") }, Modifier.weight(1f))
                }
                Spacer(Modifier.width(0.dp).padding(top = 4.dp))
                Text(
                    "Зміни статусу зберігаються одразу (не при закритті)",
                    color = DraletraColors.textSecondary, fontSize = 11.sp,
                )

                // Статистика и рейтинг клиента.
                Spacer(Modifier.width(0.dp).padding(top = 16.dp))
                // Stats come from the client passed in, not from the edited state.
                ClientStatsPanel(client.stats)

                // История визитов.
                Spacer(Modifier.width(0.dp).padding(top = 16.dp))
                Spacer(Modifier.width(0.dp).padding(bottom = 4.dp))
                Text("Історія записів", color = DraletraColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Spacer(Modifier.width(0.dp).padding(bottom = 4.dp))
                // A null history and an empty one both show the empty message.
                if (history.isNullOrEmpty()) {
                    Text("Історії записів немає", color = DraletraColors.textSecondary, fontSize = 13.sp)
                } else {
                    // The collapsed view shows the first three entries in the order given.
                    val shownHistory = if (showAll) history else history.take(3)
                    // History scrolls inside its own box of at most 180 dp within the outer
                    // scrolling column.
                    Column(Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                        shownHistory.forEach { h ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .background(DraletraColors.surface)
                                    .border(1.dp, DraletraColors.divider, DraletraRadius.sm)
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("❄", fontSize = 18.sp, modifier = Modifier.width(22.dp), textAlign = TextAlign.Center, color = DraletraColors.textSecondary)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    // dateLabel checks only for length 10 and rearranges a
                                    // YYYY-MM-DD string into DD.MM.YYYY by fixed positions. Any
                                    // other length is shown unchanged.
                                    Text(dateLabel(h.date), color = DraletraColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                                    Text("${h.time}·${h.purpose}", color = DraletraColors.textSecondary, fontSize = 11.sp)
                                }
                                // Only visited and no_show get an icon. Pending and any other
                                // status leave the end of the row empty.
                                when (h.status) {
                                    "visited" -> Text("✅", fontSize = 18.sp)
                                    "no_show" -> Text("❌", fontSize = 18.sp)
                                }
                            }
                            Spacer(Modifier.width(0.dp).padding(vertical = 2.dp))
                        }
                        // The "Далі…" row appears only with more than three entries and goes away
                        // once tapped. Nothing collapses the list again while the same phone is
                        // shown.
                        if (history.size > 3 && !showAll) {
                            Spacer(Modifier.width(0.dp).padding(bottom = 6.dp))
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(DraletraRadius.sm)
                                    .clickable { showAll = true }
                                    .padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                Text("Далі…", color = DraletraColors.primary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            }
                        }
                    }
                }
                // The last save error stays here, since no later edit or save in this card clears
                // it.
                error?.let { Text(it, color = DraletraColors.red, fontSize = 13.sp) }
            }
        }
    }
    // The photo dialog is composed outside the card's Dialog. It shows only while photoOpen is
    // true and the avatar path is not blank. Tapping the image or dismissing closes it.
    if (photoOpen && client.appAvatarUrl.isNotBlank()) {
        Dialog(onDismissRequest = { photoOpen = false }) {
            // The URL is BASE_URL followed directly by appAvatarUrl, with no separator added
            // between them.
            AsyncImage(
                model = "${com.draletra.data.auth.ClientStorage.BASE_URL}${client.appAvatarUrl}",
                contentDescription = "Фото клієнта",
                modifier = Modifier.fillMaxWidth().clip(DraletraRadius.lg)
                    .clickable { photoOpen = false },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

// Идентификатор поля: латинский slug из названия (или хэш названия),
// с числовым суффиксом, если такой id уже есть.
internal fun MutableState<List<ClientField>>.makeId(label: String): String {
    // Lowercased characters outside a–z and 0–9, including Cyrillic letters and spaces, become
    // underscores. Edge underscores are trimmed and the result is cut to 20 characters, so "My
    // Birthday" becomes my_birthday. If nothing is left or it starts with a digit, the id is f_
    // plus the hex of the label's hashCode, at most 8 digits.
    val base = label.lowercase()
        .map { if (it in 'a'..'z' || it in '0'..'9') it else '_' }
        .joinToString("").trim('_').take(20)
        .let { if (it.isNotBlank() && it.first() in 'a'..'z') it else "f_" + Integer.toHexString(label.hashCode()).take(8) }
    var id = base
    var n = 2
    // Uniqueness is checked against the state's current list. If my_birthday exists, my_birthday_2
    // is tried, then my_birthday_3, and so on. Ids of removed fields become free again.
    while (value.any { it.id == id }) { id = "${base}_$n"; n++ }
    return id
}

/** Редактор полей клиента: добавить/удалить, переименовать, сменить тип. */
@Composable
fun ClientFieldsDialog(
    fields: List<ClientField>,
    onDismiss: () -> Unit,
    onSave: (List<ClientField>, onError: (String) -> Unit) -> Unit,
) {
    // The list is remembered without a key, so the dialog edits its own copy and ignores later
    // changes of the fields argument while it stays composed. listState is kept so that makeId can
    // check ids against the edited list.
    val listState = remember { mutableStateOf(fields) }
    var list by listState
    var newLabel by remember { mutableStateOf("") }
    // New fields start as text and return to text after each add.
    var newType by remember { mutableStateOf("text") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val config = LocalConfiguration.current
    // The cap is 85% of the screen height, so an 800 dp screen gives 680 dp.
    val maxH = (config.screenHeightDp * 0.85f).dp

    // Dismissing discards unsaved edits; only the save button calls onSave.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().heightIn(max = maxH).imePadding(),
            shape = DraletraRadius.lg,
            colors = CardDefaults.cardColors(containerColor = DraletraColors.surface),
        ) {
            Column(
                Modifier.heightIn(max = maxH).verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, end = 24.dp, top = 24.dp, bottom = 16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Поля клієнта", color = DraletraColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                    // The ✕ calls onDismiss directly and, like Cancel, drops the edits.
                    Text(
                        "✕",
                        color = DraletraColors.textSecondary,
                        fontSize = 20.sp,
                        modifier = Modifier.clip(DraletraRadius.sm).clickable(onClick = onDismiss).width(32.dp).padding(6.dp),
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.width(0.dp).padding(bottom = 8.dp))
                // Rows are addressed by index i. Each edit copies the list and reassigns it, which
                // replaces the state value and recomposes the rows.
                list.forEachIndexed { i, f ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Renaming changes only the label. The id stays the same, so client extras
                        // stored under that id still match the field in the client card.
                        DraletraTextField(
                            value = f.label,
                            modifier = Modifier.weight(1f),
                            onValueChange = { v -> list = list.toMutableList().also { it[i] = f.copy(label = v) } },
                            enabled = !loading,
                            singleLine = true,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (f.fieldType == "date") "Дата" else "Текст",
                            color = DraletraColors.primary,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clip(DraletraRadius.sm)
                                .clickable {
                                    // The toggle flips between date and text. Any other type, such
                                    // as select or number, is shown as Текст and becomes date on
                                    // the first tap.
                                    val t = if (f.fieldType == "date") "text" else "date"
                                    list = list.toMutableList().also { it[i] = f.copy(fieldType = t) }
                                }
                                .padding(8.dp),
                        )
                        // Removing shifts later rows down by one index and asks for no
                        // confirmation.
                        Text(
                            "✕",
                            color = DraletraColors.red,
                            fontSize = 18.sp,
                            modifier = Modifier.clip(DraletraRadius.sm).clickable { list = list.toMutableList().also { it.removeAt(i) } }.width(36.dp).padding(8.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(Modifier.width(0.dp).padding(top = 8.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    DraletraTextField(
                        value = newLabel,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Нове поле…", color = DraletraColors.textSecondary) },
                        onValueChange = { newLabel = it },
                        enabled = !loading,
                        singleLine = true,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (newType == "date") "Дата" else "Текст",
                        color = DraletraColors.primary,
                        fontSize = 13.sp,
                        modifier = Modifier.clip(DraletraRadius.sm).clickable { newType = if (newType == "date") "text" else "date" }.padding(8.dp),
                    )
                    Text(
                        "➕",
                        fontSize = 20.sp,
                        modifier = Modifier
                            .clip(DraletraRadius.sm)
                            .clickable {
                                // The label is trimmed first, so spaces alone count as blank and
                                // set the error instead of adding a field.
                                val label = newLabel.trim()
                                if (label.isNotBlank()) {
                                    // The new field is appended at the end. Its id is built from
                                    // the trimmed label against the current list, so two fields
                                    // with the same label get distinct ids.
                                    list = list + ClientField(listState.makeId(label), label, newType)
                                    newLabel = ""
                                    newType = "text"
                                } else {
                                    // A later successful add leaves this error shown; only
                                    // pressing save clears it.
                                    error = "Вкажіть назву"
                                }
                            }
                            .width(40.dp)
                            .padding(6.dp),
                        textAlign = TextAlign.Center,
                    )
                }
                if (loading) DraletraInlineLoading(modifier = Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally))
                error?.let { Text(it, color = DraletraColors.red, fontSize = 13.sp) }
                Spacer(Modifier.width(0.dp).padding(top = 12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Save clears the error and sets loading, which disables the text inputs and
                    // this button. It then sends the list without blank-labelled rows. Only the
                    // error callback turns loading off again, so after a success the dialog never
                    // resets it itself.
                    DraletraButton(
                        "Зберегти",
                        onClick = {
                            error = null
                            loading = true
                            onSave(list.filter { it.label.isNotBlank() }) { e ->
                                loading = false
                                error = e
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !loading && list.isNotEmpty(),
                        color = DraletraColors.yellow,
                        textColor = DraletraColors.textPrimary,
                        loading = false,
                    )
                    // Cancel calls onDismiss without saving.
                    DraletraButton("Скасувати", onClick = onDismiss, modifier = Modifier.weight(1f), color = DraletraColors.divider, textColor = DraletraColors.textPrimary, loading = false)
                }
            }
        }
    }
}
