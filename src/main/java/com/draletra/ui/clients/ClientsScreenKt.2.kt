package com.draletra.ui.clients

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import kotlinx.coroutines.launch
import org.json.JSONObject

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

private fun writeEditing(editing: androidx.compose.runtime.MutableState<Client?>, value: Client?) {
    editing.value = value
}

private fun readShowFieldsEditor(showFieldsEditor: androidx.compose.runtime.MutableState<Boolean>) = showFieldsEditor.value

private fun writeShowFieldsEditor(showFieldsEditor: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showFieldsEditor.value = value
}

private fun readEnlargedAvatarUrl(enlargedAvatarUrl: androidx.compose.runtime.MutableState<String?>) = enlargedAvatarUrl.value

private fun writeEnlargedAvatarUrl(enlargedAvatarUrl: androidx.compose.runtime.MutableState<String?>, value: String?) {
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
        bookings = c.optInt("bookings_count", 0),
        lastSeen = c.optString("last_seen", ""),
        extra = extra,
        formAnswers = formAnswers,
        stats = ClientStats(
            total = st?.optInt("total", -1)?.takeIf { it >= 0 } ?: c.optInt("bookings_count", 0),
            upcoming = st?.optInt("upcoming", 0) ?: 0,
            noShows = st?.optInt("no_shows", 0) ?: c.optInt("no_shows", 0),
            cancellations = st?.optInt("cancellations", 0) ?: c.optInt("cancellations", 0),
            globalRating = c.optDouble("global_rating", 0.0),
            globalRatingCount = c.optInt("global_rating_count", 0),
        ),
        appAvatar = c.optString("app_avatar", ""),
        appAvatarUrl = c.optString("app_avatar_url", ""),
        status = c.optString("booking_status", "normal"),
    )
}

private suspend fun reload(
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
                name = f.optString("label"),
                type = f.optString("type", "text"),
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
                    name = (if (icon.isNotBlank()) "$icon " else "") + f.optString("label", ""),
                    type = f.optString("type", "text"),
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
    scope.launch { reload(api, onSessionExpired, loading, loadError, clients, fields, formFields) }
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
    scope.launch { saveClient(api, c, name, note, regular, extra, onError, editing, onSessionExpired, loading, loadError, clients, fields, formFields) }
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
    scope.launch { setClientStatus(api, c, status, onSessionExpired, loading, loadError, clients, fields, formFields) }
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
    scope.launch { saveClientFields(api, newFields, onError, showFieldsEditor, onSessionExpired, loading, loadError, clients, fields, formFields) }
}
