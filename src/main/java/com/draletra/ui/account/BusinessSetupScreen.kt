/*
 * Collects the settings for a new business profile (name, booking step, booking horizon and a
 * seven-day schedule), checks them locally and sends them to the server in one request.
 * BusinessSetupScreen holds all form state in remembered values and renders two Picker dropdowns
 * plus a pair of HourField menus per open day. Both helpers only report a chosen value through a
 * callback and keep nothing but their own open flag. On submit the schedule is serialized to JSON
 * and the API call runs in the screen's coroutine scope. The returned session is saved before
 * onCreated is called.
 */
package com.draletra.ui.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.data.auth.saveOwnerSession
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Екран створення бізнес-профілю з графіком роботи. */
@Composable
fun BusinessSetupScreen(onCreated: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { ClientStorage.get(context) }
    val auth  = remember { AuthStorage.get(context) }
    // Keyed on store.clientId, so a new ClientApi is built only when that id changes; otherwise
    // the same instance survives recompositions.
    val api   = remember(store.clientId) { ClientApi(com.draletra.data.auth.ClientStorage.BASE_URL, store.clientId) }
    // The scope is tied to the composition, so leaving the screen cancels a pending creation
    // request.
    val scope = rememberCoroutineScope()

    // The defaults are a 60-minute slot step and a 30-day booking window, and both values appear
    // in the Picker lists below.
    var name by remember { mutableStateOf("") }
    var slot by remember { mutableIntStateOf(60) }
    var maxDays by remember { mutableIntStateOf(30) }

    // Created once per composition. The switches, hour menus and copy button change these rows in
    // place, and their order (Monday first) decides which row the copy button reads from.
    val days = remember {
        listOf(
            DayRow("mon","Пн",true,9,18), DayRow("tue","Вт",true,9,18),
            DayRow("wed","Ср",true,9,18), DayRow("thu","Чт",true,9,18),
            DayRow("fri","Пт",true,9,18), DayRow("sat","Сб",false,9,18),
            DayRow("sun","Нд",false,9,18)
        )
    }
    // While the request runs, loading disables the name field, switches, submit and cancel
    // buttons. error holds the message shown under the schedule, and editing the name or a switch
    // clears it.
    var loading by remember { mutableStateOf(false) }
    var error   by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(20.dp))
        Text("💼 Новий бізнес-профіль", color = DraletraColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("Налаштуйте основне — і сервіс готовий приймати онлайн-записи. Усе можна змінити потім у кабінеті.",
            color = DraletraColors.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))

        // Input is truncated to 80 characters, so pasting a longer text keeps only its first 80.
        OutlinedTextField(value = name, onValueChange = { name = it.take(80); error = null }, modifier = Modifier.fillMaxWidth(),
            enabled = !loading, label = { Text("Назва бізнесу") }, singleLine = true)
        Spacer(Modifier.height(12.dp))

        // Інтервал запису (крок слоту) + бронювання наперед.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The picked number is stored as is; the shown label is rebuilt from slot on each
            // recomposition.
            Picker("Інтервал запису", "${slot} хв", Modifier.weight(1f),
                listOf(15, 20, 30, 60).map { it to "$it хв" }) { slot = it }
            // daysLabel formats both the current value and every menu item, e.g. 14 gives "14
            // днів" because 11–14 always take that form.
            Picker("Бронювання наперед", daysLabel(maxDays), Modifier.weight(1f),
                listOf(7, 14, 30, 60, 90, 180).map { it to daysLabel(it) }) { maxDays = it }
        }
        Spacer(Modifier.height(6.dp))
        Text("Інтервал запису — крок часу, з яким клієнт обирає час (напр. 30 хв → 09:00, 09:30…). " +
             "Бронювання наперед — на скільки днів відкрито запис.",
            modifier = Modifier.fillMaxWidth(), color = DraletraColors.muted, fontSize = 11.sp, lineHeight = 15.sp, textAlign = TextAlign.Start)
        Spacer(Modifier.height(16.dp))

        // The copy button reads days.first(), the Monday row, so a closed Monday closes every day
        // and Monday's hours overwrite all the others.
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
            Text("Графік роботи", Modifier.weight(1f), color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Копіює графік першого дня на всі дні тижня.
            TextButton(onClick = {
                val ref = days.first()
                days.forEach { d -> d.open = ref.open; d.start = ref.start; d.end = ref.end }
            }) { Text("Сьогодні → на всі дні тижня", color = DraletraColors.brand, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
        }
        Spacer(Modifier.height(2.dp))
        days.forEach { d ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), Arrangement.Start, Alignment.CenterVertically) {
                // Closing a day keeps its start and end values, so reopening it restores the
                // previous hours.
                Switch(checked = d.open, onCheckedChange = { d.open = it; error = null }, modifier = Modifier.scale(0.8f), enabled = !loading)
                Spacer(Modifier.width(6.dp))
                Text(d.label, Modifier.width(28.dp), color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(8.dp))
                if (d.open) {
                    // Nothing here compares start with end; an end before the start is accepted in
                    // the menu and only rejected on submit.
                    HourField(d.start, Modifier.weight(1f)) { d.start = it }
                    Text("–", Modifier.padding(horizontal = 6.dp), color = DraletraColors.muted, fontSize = 14.sp)
                    HourField(d.end, Modifier.weight(1f)) { d.end = it }
                } else {
                    Text("вихідний", Modifier.weight(1f), color = DraletraColors.muted, fontSize = 13.sp)
                }
            }
        }

        error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        Spacer(Modifier.height(20.dp))

        // Checks run in order and only the first failing one sets error: name, then at least one
        // open day, then the hours of open days.
        Button(
            onClick = {
                val open = days.filter { it.open }
                when {
                    // The name is trimmed first, so a value such as " A " counts as one character
                    // and is rejected.
                    name.trim().length < 2 -> error = "Введіть назву бізнесу"
                    open.isEmpty() -> error = "Оберіть хоча б один робочий день"
                    // Equal hours also fail, e.g. 09:00–09:00; closed days are not checked at all.
                    open.any { it.end <= it.start } -> error = "У робочих днях час «до» має бути пізніше за «з»"
                    else -> {
                        error = null; loading = true
                        // Every day goes into the object, closed ones too, keyed by d.key with its
                        // open flag and hours as "HH:00" strings, e.g. start 9 becomes "09:00".
                        val sched = JSONObject().apply { days.forEach { d ->
                            put(d.key, JSONObject()
                                .put("open", d.open)
                                .put("start", "%02d:00".format(d.start))
                                .put("end", "%02d:00".format(d.end)))
                        } }
                        scope.launch {
                            try {
                                // The name is trimmed again here, so the name sent matches the
                                // validated one; slot and maxDays go as the chosen integers.
                                val r = api.becomeSpecialist(name.trim(), slot, maxDays, sched)
                                // The owner session is stored before onCreated runs, so the
                                // callback already sees a logged-in owner.
                                if (!saveOwnerSession(auth, r)) throw Exception("Сервер не повернув сесію")
                                onCreated()
                            } catch (e: Exception) {
                                // Any exception, including the missing-session one above, ends
                                // here; its message is shown as is, with a fallback text when the
                                // message is null.
                                error = e.message ?: "Помилка створення"
                            } finally {
                                // This also runs after a successful onCreated call, so loading is
                                // always reset once the coroutine finishes.
                                loading = false
                            }
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = !loading,
            shape = DraletraRadius.xl,
            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
        ) {
            // The spinner replaces the label while loading. The button is disabled then, so
            // repeated taps cannot start a second request.
            if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Створити бізнес-профіль", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Disabled during the request, so this button cannot call onBack while a profile is being
        // created.
        TextButton(onClick = onBack, enabled = !loading) { Text("Скасувати", color = DraletraColors.muted) }
        Spacer(Modifier.height(8.dp))
    }
}

// Підпис кількості днів з українським відмінюванням.
private fun daysLabel(n: Int): String {
    // t is the last two digits and o the last digit. The teens check comes first, so 11–14
    // override the o rules: 21 gives "21 день", 22 gives "22 дні" and 12 gives "12 днів".
    val t = n % 100; val o = n % 10
    val w = when { t in 11..14 -> "днів"; o == 1 -> "день"; o in 2..4 -> "дні"; else -> "днів" }
    return "$n $w"
}

// Випадаючий список на Material3 DropdownMenu.
@Composable
private fun Picker(label: String, text: String, modifier: Modifier = Modifier,
                   items: List<Pair<Int, String>>, onPick: (Int) -> Unit) {
    // Only the menu's open flag is kept here. The selected value lives with the caller, which
    // passes the shown text back in.
    var open by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = DraletraColors.muted, fontSize = 11.sp, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Box(contentAlignment = Alignment.TopStart) {
            // The whole bordered box is clickable and only opens the menu; the surrounding Box is
            // the anchor the dropdown opens from.
            Surface(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.md, color = Color.White, border = BorderStroke(1.dp, DraletraColors.divider)) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text, Modifier.weight(1f), color = DraletraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text("▾", color = DraletraColors.muted, fontSize = 12.sp)
                }
            }
            // Height is capped at 320 dp, so a long list scrolls inside the menu.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.heightIn(max = 320.dp)) {
                items.forEach { (v, t) ->
                    DropdownMenuItem(text = { Text(t, fontSize = 15.sp, fontWeight = FontWeight.Bold) }, onClick = { onPick(v); open = false })
                }
            }
        }
    }
}

// Вибір години графіка (06:00–23:00).
@Composable
private fun HourField(hour: Int, modifier: Modifier = Modifier, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Surface(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.md, color = Color.White, border = BorderStroke(1.dp, DraletraColors.divider)) {
            Text("%02d:00".format(hour), Modifier.padding(vertical = 9.dp).fillMaxWidth(), color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        }
        // Offers 18 whole hours, 6 through 23; the minutes are always :00, matching the "%02d:00"
        // format used when the schedule is sent.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.heightIn(max = 320.dp)) {
            (6..23).forEach { h -> DropdownMenuItem(text = { Text("%02d:00".format(h), fontSize = 15.sp, fontWeight = FontWeight.Bold) }, onClick = { onPick(h); open = false }) }
        }
    }
}
