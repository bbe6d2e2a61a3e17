package com.draletra.ui.clients

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.ui.common.RatingInfoIcon
import com.draletra.ui.common.RatingKind
import com.draletra.ui.specialist.plan.InitialsAvatar
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import java.text.Collator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

private val StatBlue = Color(0xFF1976D2)
private val StatAmber = DraletraColors.yellowText       // ⭐ рейтинги
private val StatAmberBg = DraletraColors.yellowBg
private val StatPurple = Color(0xFF7E22CE)            // скасування

private val ApiException.isUnauthorized get() = httpCode == 401

/** Formats the date part of an ISO timestamp as dd.MM.yyyy, or "" if it can't be parsed. */
private fun lastSeenLabel(iso: String): String {
    // The first 10 characters must be yyyy-MM-dd. Shorter input returns "" before take(10) and
    // parse are reached.
    if (iso.length < 10) return ""
    return try {
        LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    } catch (_: Exception) { "" }
}

/** Ukrainian visit count with proper plural: 1 візит, 2-4 візити, 5+ візитів. */
private fun visitsLabel(n: Int): String {
    // The 11..14 check must come before the last-digit checks, so 11 and 12 give "візитів" even
    // though their last digits are 1 and 2. For example, 21 gives "21 візит", 23 gives "23 візити"
    // and 112 gives "112 візитів".
    val mod10 = n % 10; val mod100 = n % 100
    val word = when {
        mod100 in 11..14 -> "візитів"
        mod10 == 1      -> "візит"
        mod10 in 2..4   -> "візити"
        else             -> "візитів"
    }
    return "$n $word"
}

@Composable
fun ClientsScreen(onBack: () -> Unit = {}, modifier: Modifier = Modifier, onSessionExpired: () -> Unit = {}) {
    val context = LocalContext.current
    val auth = remember { AuthStorage.get(context) }
    val scope = rememberCoroutineScope()

    val api = remember { DraletraApi(auth.baseUrl ?: "", auth.slug ?: "", auth.token) }

    val clients = remember { mutableStateOf(emptyList<Client>()) }
    val fields = remember { mutableStateOf(emptyList<ClientField>()) }
    val formFields = remember { mutableStateOf(emptyList<ClientField>()) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(SortMode.RECENT) }
    val editing = remember { mutableStateOf<Client?>(null) }
    val showFieldsEditor = remember { mutableStateOf(false) }
    val enlargedAvatarUrl = remember { mutableStateOf<String?>(null) }

    // Visit history for the open editor — fills in when it opens, blank when it closes.
    val history = remember { mutableStateOf<List<BookingBrief>?>(null) }
    val historyPhone = editing.value?.phone
    // Keyed on the phone, so opening a different client refetches, and closing (phone becomes
    // null) resets the history.
    LaunchedEffect(historyPhone) {
        // The old history is cleared first so a previous client's visits never show under a new
        // one. Null means still loading, while an empty list means loaded with no visits.
        history.value = null
        // Re-reads the selection and stops when the editor has been closed, leaving history null.
        val p = editing.value?.phone ?: return@LaunchedEffect
        try {
            val res = api.clientBookings(p)
            val arr = res.optJSONArray("bookings")
            history.value = if (arr == null) emptyList() else List(arr.length()) { i ->
                arr.getJSONObject(i).let {
                    BookingBrief(it.optString("date", ""), it.optString("time", ""), it.optInt("duration_minutes", 0), it.optString("purpose", ""), it.optBoolean("confirmed", false), it.optString("status", ""))
                }
            }
        } catch (e: Exception) { if ((e as? ApiException)?.isUnauthorized == true) onSessionExpired(); history.value = emptyList() }
    }

    // An expired session goes straight to onSessionExpired and sets no loadError, so the retry
    // view is not shown for it. The spinner is cleared on every path.
    suspend fun reload() = reloadClients(api, onSessionExpired, loading, loadError, clients, fields, formFields)

    // Unit key runs the first load once, when the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    val all = clients.value
    val q = query.value
    // Filtering is recomputed only when the client list or the query changes, not on every
    // recomposition.
    val filtered = remember(all, q) {
        val needle = q.trim().lowercase()
        // Digits are matched only against the phone's digits, and only when there are 3 or more.
        // Spaces or a "+" in either string then don't matter. For example, the query "067 12"
        // searches for "06712".
        val digits = needle.filter { it.isDigit() }
        if (needle.isEmpty()) all else all.filter { c ->
            c.name.lowercase().contains(needle) ||
            c.masterName.lowercase().contains(needle) ||
            c.note.lowercase().contains(needle) ||
            c.extra.values.any { it.lowercase().contains(needle) } ||
            (digits.length >= 3 && c.phone.filter { it.isDigit() }.contains(digits))
        }
    }
    // Sorting runs on the filtered list and is cached until the filter result or the sort mode
    // changes.
    val shown = remember(filtered, sort.value) {
        when (sort.value) {
            // The Ukrainian collator orders Cyrillic names alphabetically. Blank names are
            // replaced with "яяя", and "я" is the last letter of the alphabet, so those clients
            // sort to the end.
            SortMode.NAME   -> filtered.sortedWith(compareBy(Collator.getInstance(Locale("uk")), { it.displayName.ifBlank { "я".repeat(3) } }))
            SortMode.COUNT  -> filtered.sortedByDescending { it.stats.total }
            // This is a plain string sort. For ISO timestamps written in the same form, it matches
            // time order, newest first.
            SortMode.RECENT -> filtered.sortedByDescending { it.lastSeen }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DraletraColors.background)
    ) {
        // Search bar with a white underlined input
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DraletraColors.textPrimary)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Search, null, tint = Color.White)
            Spacer(Modifier.width(10.dp))
            BasicTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 15.sp,
                    textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline),
                singleLine = true,
                cursorBrush = androidx.compose.ui.graphics.SolidColor(Color.White),
                decorationBox = { inner ->
                    Box(Modifier.padding(vertical = 10.dp)) {
                        // The hint shows only while the query is empty, drawn under the text
                        // field.
                        if (query.value.isEmpty()) Text("Пошук: ім'я або номер телефону",
                            color = Color.White, fontSize = 15.sp,
                            textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)
                        inner()
                    }
                }
            )
            Spacer(Modifier.width(10.dp))
            IconButton(onClick = { showFieldsEditor.value = true }) {
                // The icon is shifted up and the "+" down so both stack inside one button.
                Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.offset(y = (-4).dp))
                Text("+", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.offset(y = 4.dp))
            }
        }

        // Sort mode chips
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // One chip per SortMode entry, in declaration order. Adding an entry adds a chip.
            SortMode.entries.forEach { m ->
                FilterChip(
                    selected = sort.value == m,
                    onClick = { sort.value = m },
                    label = { Text(m.label, fontSize = 13.sp) },
                    shape = DraletraRadius.pill,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.Transparent,
                        labelColor = DraletraColors.textPrimary,
                        selectedContainerColor = DraletraColors.greenSoft,
                        selectedLabelColor = DraletraColors.textPrimary
                    ),
                    border = if (sort.value == m) null else BorderStroke(1.dp, Color(0xFF585858))
                )
            }
        }

        when {
            // Branch order sets priority: the spinner first, then the error with retry, then the
            // empty message, then the list.
            loading.value -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            loadError.value != null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Не вдалося завантажити", color = DraletraColors.muted)
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { scope.launch { reload() } }) { Text("Спробувати ще раз") }
                }
            }
            shown.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                // The empty-state text depends on the query: with no query there are no clients
                // yet, otherwise the search found nothing.
                Text(if (query.value.isBlank()) "Клієнти з'являться після перших записів" else "Нікого не знайдено",
                    color = DraletraColors.muted)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Phone is the item key, and LazyColumn keys must be unique. Two clients with the
                // same phone would make the list throw.
                items(shown, key = { it.phone }) { c ->
                    val totalVisits = c.stats.total
                    val lastDate = lastSeenLabel(c.lastSeen)
                    // Health color: ≥3 visits green, 1-2 amber, 0 grey
                    val (dotColor, statusText) = when {
                        // Three or more visits is green, one or two is amber, and anything else
                        // (zero) counts as a new client.
                        totalVisits >= 3 -> Color(0xFF4CAF50) to visitsLabel(totalVisits)
                        totalVisits in 1..2 -> StatAmber to visitsLabel(totalVisits)
                        else -> DraletraColors.borderDark to "новий клієнт"
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { editing.value = c }
                            .background(DraletraColors.surface, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Status dot
                        Box(modifier = Modifier.width(10.dp).height(10.dp).background(dotColor, RoundedCornerShape(5.dp)))
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(c.displayName, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                            Spacer(Modifier.height(2.dp))
                            Text(
                                text = buildString {
                                    append(statusText)
                                    if (lastDate.isNotEmpty()) append("  ·  $lastDate")
                                },
                                color = DraletraColors.muted, fontSize = 13.sp
                            )
                        }
                        // Trailing: regular-client star
                        Text(
                            text = if (c.regular) "⭐" else "☆",
                        )
                    }
                }
                // The trailing spacer keeps the last card clear of the screen edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }

    editing.value?.let { client ->
        ClientEditDialog(
            client,
            fields.value,
            formFields.value,
            history.value,
            { editing.value = null },
            { name, note, regular, extra, onError ->
                scope.launch {
                    // The editor closes only after the server accepts the update. On failure it
                    // stays open and the message goes to onError.
                    try { api.updateClient(client.phone, name, note, regular, extra); editing.value = null; reload() }
                    catch (e: ApiException) { if (e.isUnauthorized) onSessionExpired() else onError(e.message ?: "Помилка мережі") }
                    catch (e: Exception) { onError(e.message ?: "Помилка мережі") }
                }
            },
            {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${client.phone}")))
            },
            { status ->
                scope.launch {
                    // A status change reloads on success. Other failures are only acted on when the
                    // session has expired.
                    try { api.setClientStatus(client.phone, status); reload() }
                    catch (e: ApiException) { if (e.isUnauthorized) onSessionExpired() }
                    catch (_: Exception) {}
                }
            }
        )
    }

    // Enlarged photo viewer
    enlargedAvatarUrl.value?.let { url ->
        Dialog(onDismissRequest = { enlargedAvatarUrl.value = null }) {
            // The url is appended directly after the host, so it is expected to be a path starting
            // with "/".
            AsyncImage(
                model = "${com.draletra.data.auth.ClientStorage.BASE_URL}$url",
                contentDescription = "Фото клієнта",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(DraletraRadius.lg)
                    .clickable { enlargedAvatarUrl.value = null }
            )
        }
    }

    if (showFieldsEditor.value) {
        ClientFieldsDialog(
            fields.value,
            { showFieldsEditor.value = false },
            { newFields, onError ->
                scope.launch {
                    // The order matters: the dialog closes only once the new fields are saved,
                    // then reload fetches the config so the dialogs use the updated fields.
                    try {
                        api.updateClientFields(newFields.map { Triple(it.id, it.label, it.fieldType) })
                        showFieldsEditor.value = false
                        reload()
                    } catch (e: ApiException) { if (e.isUnauthorized) onSessionExpired() else onError(e.message ?: "Помилка мережі") }
                    catch (e: Exception) { onError(e.message ?: "Помилка мережі") }
                }
            })
    }
}

private fun readClients(clients: androidx.compose.runtime.MutableState<List<Client>>) = clients.value

private fun writeClients(clients: androidx.compose.runtime.MutableState<List<Client>>, value: List<Client>) {
    clients.value = value
}

private fun readFields(fields: androidx.compose.runtime.MutableState<List<ClientField>>) = fields.value

private fun writeFields(fields: androidx.compose.runtime.MutableState<List<ClientField>>, value: List<ClientField>) {
    fields.value = value
}

private fun readFormFields(formFields: androidx.compose.runtime.MutableState<List<ClientField>>) = formFields.value

private fun writeFormFields(formFields: androidx.compose.runtime.MutableState<List<ClientField>>, value: List<ClientField>) {
    formFields.value = value
}

private fun readLoading(loading: androidx.compose.runtime.MutableState<Boolean>) = loading.value

private fun writeLoading(loading: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readLoadError(loadError: androidx.compose.runtime.MutableState<String?>) = loadError.value

private fun writeLoadError(loadError: androidx.compose.runtime.MutableState<String?>, value: String?) {
    loadError.value = value
}

private fun readQuery(query: androidx.compose.runtime.MutableState<String>) = query.value

private fun writeQuery(query: androidx.compose.runtime.MutableState<String>, value: String) {
    query.value = value
}

private fun readSort(sort: androidx.compose.runtime.MutableState<SortMode>) = sort.value

private fun writeSort(sort: androidx.compose.runtime.MutableState<SortMode>, value: SortMode) {
    sort.value = value
}

private fun readEditing(editing: androidx.compose.runtime.MutableState<Client?>) = editing.value

internal fun setEditing(editing: androidx.compose.runtime.MutableState<Client?>, value: Client?) {
    editing.value = value
}

private fun readShowFieldsEditor(showFieldsEditor: androidx.compose.runtime.MutableState<Boolean>) = showFieldsEditor.value

internal fun setShowFieldsEditor(showFieldsEditor: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showFieldsEditor.value = value
}

private fun readEnlargedAvatarUrl(enlargedAvatarUrl: androidx.compose.runtime.MutableState<String?>) = enlargedAvatarUrl.value

internal fun setEnlargedAvatarUrl(enlargedAvatarUrl: androidx.compose.runtime.MutableState<String?>, value: String?) {
    enlargedAvatarUrl.value = value
}

private fun readHistory(history: androidx.compose.runtime.MutableState<List<BookingBrief>?>) = history.value

private fun writeHistory(history: androidx.compose.runtime.MutableState<List<BookingBrief>?>, value: List<BookingBrief>?) {
    history.value = value
}

/**
 * Missing string fields become "", a missing "booking_status" becomes "normal", and missing counts
 * become 0.
 */
private fun parseClient(c: JSONObject): Client {
    val extraObj = c.optJSONObject("extra")
    val extra = buildMap {
        if (extraObj != null) {
            val keys = extraObj.keys()
            // Every value is read as text, so numbers or booleans in "extra" end up as their
            // string form. A missing "extra" object gives an empty map.
            while (keys.hasNext()) { val k = keys.next(); put(k, extraObj.optString(k, "")) }
        }
    }
    val faObj = c.optJSONObject("form_answers")
    val formAnswers = buildMap {
        if (faObj != null) {
            val keys = faObj.keys()
            while (keys.hasNext()) { val k = keys.next(); put(k, faObj.optString(k, "")) }
        }
    }
    // Without a "stats" object (or with a negative total) fall back to the top-level fields.
    val st = c.optJSONObject("stats")
    // A present "stats" object decides no_shows and cancellations even when it lacks them. For
    // example, {"stats":{}} with top-level "no_shows": 3 yields 0, while a missing "stats" yields
    // 3. Total still falls back when the stats total is absent, since the -1 default fails the >=
    // 0 check.
    return Client(
        phone = c.optString("phone", ""),
        name = c.optString("name", ""),
        masterName = c.optString("master_name", ""),
        note = c.optString("note", ""),
        regular = c.optBoolean("regular", false),
        bookingsCount = c.optInt("bookings_count", 0),
        lastSeen = c.optString("last_seen", ""),
        extra = extra,
        formAnswers = formAnswers,
        stats = ClientStats(
            total = st?.optInt("total", -1)?.takeIf { it >= 0 } ?: c.optInt("bookings_count", 0),
            upcoming = st?.optInt("upcoming", 0) ?: 0,
            noShows = st?.optInt("no_shows", 0) ?: c.optInt("no_shows", 0),
            cancellations = st?.optInt("cancellations", 0) ?: c.optInt("cancellations", 0),
            rating = c.optDouble("global_rating", 0.0),
            ratingCount = c.optInt("global_rating_count", 0),
        ),
        appAvatar = c.optString("app_avatar", ""),
        appAvatarUrl = c.optString("app_avatar_url", ""),
        bookingStatus = c.optString("booking_status", "normal"),
    )
}

internal suspend fun reloadClients(
    api: DraletraApi, onSessionExpired: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    clients: androidx.compose.runtime.MutableState<List<Client>>,
    fields: androidx.compose.runtime.MutableState<List<ClientField>>,
    formFields: androidx.compose.runtime.MutableState<List<ClientField>>,
) {
    // The old error is cleared before the request, so a retry never shows a stale message next to
    // fresh data.
    writeLoading(loading, true)
    writeLoadError(loadError, null)
    try {
        val resp = api.adminClients()
        val arr = resp.optJSONArray("clients")
        // Clients are stored before the field lists are parsed. If a later parse throws, the new
        // clients stay visible with the error set.
        writeClients(clients, if (arr == null) emptyList() else (0 until arr.length()).map { i ->
            parseClient(arr.getJSONObject(i))
        })
        val fArr = resp.optJSONArray("client_fields")
        writeFields(fields, if (fArr == null) emptyList() else (0 until fArr.length()).map { i ->
            val f = fArr.getJSONObject(i)
            ClientField(
                id = f.optString("id"),
                label = f.optString("label"),
                fieldType = f.optString("type", "text"),
            )
        })
        val ffArr = resp.optJSONArray("form_fields")
        writeFormFields(formFields, if (ffArr == null) emptyList() else {
            (0 until ffArr.length()).mapNotNull { i ->
                val f = ffArr.getJSONObject(i)
                if (f.optBoolean("builtin", false)) return@mapNotNull null // builtin fields are skipped
                val icon = f.optString("icon", "")
                ClientField(
                    id = f.optString("id"),
                    label = (if (icon.isNotBlank()) "$icon " else "") + f.optString("label", ""),
                    fieldType = f.optString("type", "text"),
                )
            }
        })
    } catch (e: ApiException) {
        // A 401 hands control to onSessionExpired and leaves loadError null, so no error text is
        // shown alongside the expiry handling.
        if (e.httpCode == 401) onSessionExpired() else writeLoadError(loadError, e.message)
    } catch (e: Exception) {
        // This catch also receives any other exception, including a coroutine cancellation, and
        // shows its message, which may be null.
        writeLoadError(loadError, e.message)
    }
    // This runs after both catches, so the spinner stops on success and on every caught failure.
    writeLoading(loading, false)
}

private fun selectSortMode(m: SortMode, sort: androidx.compose.runtime.MutableState<SortMode>) {
    writeSort(sort, m)
}

private fun launchReload(
    scope: kotlinx.coroutines.CoroutineScope, api: DraletraApi, onSessionExpired: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    clients: androidx.compose.runtime.MutableState<List<Client>>,
    fields: androidx.compose.runtime.MutableState<List<ClientField>>,
    formFields: androidx.compose.runtime.MutableState<List<ClientField>>,
) {
    // This returns at once. The reload runs in the given scope and ends with it, and two quick
    // calls can run side by side and overwrite each other's state.
    scope.launch { reloadClients(api, onSessionExpired, loading, loadError, clients, fields, formFields) }
}

private fun launchSaveClient(
    scope: kotlinx.coroutines.CoroutineScope, api: DraletraApi, c: Client, name: String, note: String,
    regular: Boolean, extra: Map<String, String>, onError: (String) -> Unit,
    editing: androidx.compose.runtime.MutableState<Client?>, onSessionExpired: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    clients: androidx.compose.runtime.MutableState<List<Client>>,
    fields: androidx.compose.runtime.MutableState<List<ClientField>>,
    formFields: androidx.compose.runtime.MutableState<List<ClientField>>,
) {
    // This does not wait for the save, so callers must not assume it finished when this returns.
    scope.launch { UpdateClientAction(api, c, name, note, regular, extra, onError, editing, onSessionExpired, loading, loadError, clients, fields, formFields)() }
}

private fun dialClientPhone(context: Context, c: Client) {
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL).apply {
            // The phone goes into the URI as stored. An empty phone opens the dialer with no
            // number. ACTION_DIAL only prefills the number and does not place the call.
            data = Uri.parse("tel:${c.phone}")
        })
    } catch (_: Exception) { /* no dialer app — don't crash */ }
}

private fun launchSetClientStatus(
    scope: kotlinx.coroutines.CoroutineScope, api: DraletraApi, c: Client, status: String,
    onSessionExpired: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    clients: androidx.compose.runtime.MutableState<List<Client>>,
    fields: androidx.compose.runtime.MutableState<List<ClientField>>,
    formFields: androidx.compose.runtime.MutableState<List<ClientField>>,
) {
    scope.launch { SetClientStatusAction(api, c, status, onSessionExpired, loading, loadError, clients, fields, formFields)() }
}

private fun launchSaveClientFields(
    scope: kotlinx.coroutines.CoroutineScope, api: DraletraApi, newFields: List<ClientField>,
    onError: (String) -> Unit, showFieldsEditor: androidx.compose.runtime.MutableState<Boolean>,
    onSessionExpired: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    clients: androidx.compose.runtime.MutableState<List<Client>>,
    fields: androidx.compose.runtime.MutableState<List<ClientField>>,
    formFields: androidx.compose.runtime.MutableState<List<ClientField>>,
) {
    scope.launch { SaveFieldsAction(api, newFields, onError, showFieldsEditor, onSessionExpired, loading, loadError, clients, fields, formFields)() }
}

// Formats a rating value for display with one decimal place.
fun fmtRating(rating: Double): String = String.format(Locale.US, "%.1f", rating)

// Throws the given throwable without wrapping it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // Never returns; the return type lets callers write `throw rethrow(e)`.
    throw thrown
}

// One client row: avatar, name, phone, visit summary and a call button.
@Composable
fun ClientRow(
    client: Client,
    onClick: () -> Unit,
    onAvatarClick: () -> Unit = onClick,
    onCall: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape    = DraletraRadius.lg,
        colors   = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar — photo or emoji or initials. Only the photo is tappable.
            if (client.appAvatarUrl.isNotBlank()) {
                // The stored path is appended straight after the host, so it must begin with its
                // own "/". Only this photo gets its own click target, and a tap on it fires
                // onAvatarClick instead of the card's onClick. onAvatarClick defaults to onClick.
                AsyncImage(
                    model = "${com.draletra.data.auth.ClientStorage.BASE_URL}${client.appAvatarUrl}",
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onAvatarClick),
                    contentScale = ContentScale.Crop,
                )
            } else if (client.appAvatar.isNotBlank()) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(DraletraColors.greenBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(client.appAvatar, fontSize = 24.sp)
                }
            } else {
                // "?" keeps the initials avatar from receiving an empty name.
                InitialsAvatar(client.displayName.ifBlank { "?" }, 48.dp)
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the text column all width left after the avatar and button, so a
            // long name ellipsizes rather than pushing the call button off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    client.displayName.ifBlank { "Без імені" },
                    color = DraletraColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(client.phone, color = DraletraColors.textSecondary, fontSize = 13.sp)
                // When lastSeenLabel returns blank, the ", останній візит" suffix is left out
                // entirely and only the visit count shows.
                val last = lastSeenLabel(client.lastSeen)
                Text(
                    buildString {
                        append(visitsLabel(client.stats.total))
                        if (last.isNotBlank()) append(", останній візит $last")
                    },
                    color = DraletraColors.muted,
                    fontSize = 12.sp,
                )
                // The rating line is hidden when ratingCount is 0. Otherwise 12 ratings averaging
                // 4.5 render as "★ " + fmtRating(4.5) + " (12)".
                if (client.stats.ratingCount > 0) {
                    Text(
                        "★ ${fmtRating(client.stats.rating)} (${client.stats.ratingCount})",
                        color = DraletraColors.green,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            FilledIconButton(
                onClick = onCall,
                modifier = Modifier.size(40.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = DraletraColors.green,
                ),
            ) {
                // The icon is the button's only content, so this description is what accessibility
                // services announce for the call action.
                Icon(
                    Icons.Filled.Phone,
                    contentDescription = "Подзвонити",
                    tint = Color.White,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/**
 * Рейтинг клієнта + ряд плиток: Всього / Майбутні / Скасувань.
 */
@Composable
fun ClientStatsPanel(s: ClientStats) {
    // List order sets the left-to-right tile order.
    val cells = listOf(
        StatCell("Всього", s.total, DraletraColors.textPrimary),
        StatCell("Майбутні", s.upcoming, StatBlue),
        StatCell("Скасувань", s.cancellations, StatPurple),
    )
    // The rating strip is always drawn, even without ratings. The ratingCount > 0 check is
    // repeated for background, text and icon colour, so all three switch together.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Без оцінок — нейтральний фон і приглушений текст.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = DraletraRadius.md,
                color = if (s.ratingCount > 0) StatAmberBg else DraletraColors.background,
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With zero ratings the score is never formatted, so a rating value without
                    // any ratings is never shown.
                    Text(
                        if (s.ratingCount > 0) {
                            "★ ${fmtRating(s.rating)} · ${s.ratingCount} оцінок"
                        } else {
                            "Ще немає оцінок зустрічей"
                        },
                        color = if (s.ratingCount > 0) StatAmber else DraletraColors.muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    RatingInfoIcon(
                        RatingKind.ClientGlobal,
                        if (s.ratingCount > 0) StatAmber else DraletraColors.muted,
                        15,
                    )
                }
            }
        // Tiles are laid out three per row. With the current three cells this is one full row, but
        // extra cells would wrap, for example four cells give rows of 3 and 1, and the second row
        // gets two trailing spacers so its tile keeps the width of a full-row tile.
        cells.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { cell ->
                    Column(
                        Modifier.weight(1f).clip(DraletraRadius.md)
                            .background(DraletraColors.background)
                            .border(1.dp, DraletraColors.divider, DraletraRadius.md)
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            cell.value.toString(),
                            color = cell.color,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // One line per label keeps tiles in a row at equal height, since the row
                        // aligns them to the top.
                        Text(
                            cell.label,
                            color = DraletraColors.muted,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
                // короткий останній ряд вирівнюємо під сітку
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
