package com.draletra.ui.payment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import com.draletra.ui.settings.parseProInfo
import org.json.JSONArray

private fun handleError(onSessionExpired: () -> Unit, error: MutableState<String?>, e: Exception) {
    // A 401 is recognised only by this text in the message. A null message counts as empty and
    // sets the error to null.
    if ((e.message ?: "").contains("HTTP 401")) onSessionExpired() else {
        error.value = e.message
    }
}

private suspend fun reload(api: DraletraApi, loading: MutableState<Boolean>, error: MutableState<String?>, proAllowed: MutableState<Boolean>, templates: MutableState<List<PayTemplate>>, selected: MutableIntState, onSessionExpired: () -> Unit) {
    loading.value = true; error.value = null
    // A failed pro lookup is ignored; the templates are still loaded.
    try { val pro = parseProInfo(api.getPro()); proAllowed.value = pro.allowed } catch (e: Exception) { }
    try {
        val arr = api.getPaymentTemplates().optJSONArray("templates") ?: JSONArray()
        templates.value = parseTemplates(arr)
        // Keeps the selection inside the new list. With 3 templates and index 4 it becomes 2, and
        // an empty list gives 0.
        if (selected.intValue >= templates.value.size) selected.intValue = (templates.value.size - 1).coerceAtLeast(0)
    } catch (e: Exception) { handleError(onSessionExpired, error, e) }
    loading.value = false
}

private suspend fun persist(api: DraletraApi, busy: MutableState<Boolean>, error: MutableState<String?>, templates: MutableState<List<PayTemplate>>, selected: MutableIntState, onSessionExpired: () -> Unit, list: List<PayTemplate>) {
    busy.value = true; error.value = null
    try {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        // The server's reply, not the sent list, becomes the state. A reply without "templates"
        // empties it.
        val saved = api.savePaymentTemplates(arr).optJSONArray("templates") ?: JSONArray()
        templates.value = parseTemplates(saved)
        if (selected.intValue >= templates.value.size) selected.intValue = (templates.value.size - 1).coerceAtLeast(0)
    } catch (e: Exception) { handleError(onSessionExpired, error, e) }
    busy.value = false
}
