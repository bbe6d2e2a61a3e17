package com.draletra.ui.clients

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.draletra.data.api.DraletraApi
import com.draletra.data.api.DraletraApiException
import com.draletra.data.auth.AuthStorage
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import java.text.Collator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

private val StatBlue = Color(0xFF1976D2)
private val StatAmber = DraletraColors.yellowText
private val StatAmberBg = DraletraColors.yellowBg
private val StatPurple = Color(0xFF7E22CE)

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
fun ClientsScreen(onSessionExpired: () -> Unit = {}) {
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
                    BookingBrief(it.optString("date", ""), it.optString("time", ""), it.optInt("duration_minutes", 0), it.optString("purpose", ""), it.optBoolean("confirmed", false))
                }
            }
        } catch (_: Exception) { history.value = emptyList() }
    }

    suspend fun reload() {
        loadError.value = null
        try {
            val cfg = api.getClientConfig()
            fields.value = clientFieldsFromJson(cfg.optJSONArray("fields"))
            formFields.value = clientFieldsFromJson(cfg.optJSONArray("form_fields"))
            loading.value = false
            val c = api.listClients()
            clients.value = clientsFromJson(c.optJSONArray("clients"))
        } catch (e: DraletraApiException) {
            // An expired session goes straight to onSessionExpired and sets no loadError, so the
            // retry view is not shown for it.
            if (e.isUnauthorized) {
                onSessionExpired()
            } else loadError.value = e.message
        } catch (e: Exception) {
            loadError.value = e.message ?: "Помилка мережі"
        }
        // The spinner is cleared on every path, including failures, so it can never stay up after
        // a load ends.
        loading.value = false
    }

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
        modifier = Modifier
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
                        totalVisits >= 3 -> Color(0xFF4CAF50) to "${totalVisits} відвідувань"
                        totalVisits in 1..2 -> StatAmber to "${totalVisits} відвідувань"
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
                        // Trailing: favorite star
                        Text(
                            text = if (c.favorite) "⭐" else "☆",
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
            { name, note, favorite, extra, onError ->
                scope.launch {
                    // The editor closes only after the server accepts the update. On failure it
                    // stays open and the message goes to onError.
                    try { api.updateClient(client.phone, name, note, favorite, extra); editing.value = null; reload() }
                    catch (e: DraletraApiException) { if (e.isUnauthorized) onSessionExpired() else onError(e.message ?: "Помилка мережі") }
                    catch (e: Exception) { onError(e.message ?: "Помилка мережі") }
                }
            },
            {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${client.phone}")))
            },
            { photo ->
                scope.launch {
                    // A photo upload reloads on success. Other failures are only acted on when the
                    // session has expired.
                    try { api.uploadClientPhoto(client.phone, photo); reload() }
                    catch (e: DraletraApiException) { if (e.isUnauthorized) onSessionExpired() }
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
                        api.updateClientFields(newFields)
                        showFieldsEditor.value = false
                        reload()
                    } catch (e: DraletraApiException) { if (e.isUnauthorized) onSessionExpired() else onError(e.message ?: "Помилка мережі") }
                    catch (e: Exception) { onError(e.message ?: "Помилка мережі") }
                }
            })
    }
}
