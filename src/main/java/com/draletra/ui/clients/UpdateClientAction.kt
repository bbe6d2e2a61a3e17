/*
 * Sends the edits keyed by the client's phone, then clears the editing state, then reloads the
 * list; any exception becomes an onError message.
 */
package com.draletra.ui.clients

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi

// Зберегти правки клієнта (ім'я, нотатку, "постійний", кастомні поля) через
// updateClient і перечитати список.
internal class UpdateClientAction(private val api: DraletraApi, private val client: Client, private val name: String, private val note: String, private val regular: Boolean, private val extra: Map<String, String>, private val onError: (String) -> Unit, private val editing: MutableState<Client?>, private val onSessionExpired: () -> Unit, private val loading: MutableState<Boolean>, private val loadError: MutableState<String?>, private val clients: MutableState<List<Client>>, private val fields: MutableState<List<ClientField>>, private val formFields: MutableState<List<ClientField>>) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            api.updateClient(client.phone, name, note, regular, extra)
            // Clearing editing only after a successful save keeps the edit form open when the
            // request fails.
            setEditing(editing, null)
            reloadClients(api, onSessionExpired, loading, loadError, clients, fields, formFields)
        } catch (e: Exception) {
            // A reload failure also ends up here; a null message falls back to a generic
            // save-error text.
            onError(e.message ?: "Помилка збереження")
        }
        return
    }
}
