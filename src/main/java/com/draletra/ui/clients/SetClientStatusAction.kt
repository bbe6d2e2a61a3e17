/*
 * Suspend action that sets one client's status on the server, keyed by phone, then reloads
 * clients.
 */
package com.draletra.ui.clients

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi

// Поставити клієнту статус і перечитати список. Мовчки ковтаємо помилку.
internal class SetClientStatusAction(private val api: DraletraApi, private val client: Client, private val status: String, private val onSessionExpired: () -> Unit, private val loading: MutableState<Boolean>, private val loadError: MutableState<String?>, private val clients: MutableState<List<Client>>, private val fields: MutableState<List<ClientField>>, private val formFields: MutableState<List<ClientField>>) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // If this call throws, the reload is skipped and the list keeps its old data.
            api.setClientStatus(client.phone, status)
            // Reload runs only after the status change succeeds.
            reloadClients(api, onSessionExpired, loading, loadError, clients, fields, formFields)
        } catch (_: Exception) {
        }
        return
    }
}
