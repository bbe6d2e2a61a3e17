/*
 * Suspend function object that holds the API, the session-expiry callback and six state holders,
 * and on invoke passes them unchanged to reloadClients.
 */
package com.draletra.ui.clients

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi

// Бере клієнтські дані (список + поля) з сервера.
internal class ReloadClientsEffect(private val api: DraletraApi, private val onSessionExpired: () -> Unit, private val loading: MutableState<Boolean>, private val loadError: MutableState<String?>, private val clients: MutableState<List<Client>>, private val fields: MutableState<List<ClientField>>, private val formFields: MutableState<List<ClientField>>) : suspend () -> Unit {
    /**
     * Nothing is caught here, so any exception from reloadClients reaches the caller.
     */
    override suspend fun invoke() {
        reloadClients(api, onSessionExpired, loading, loadError, clients, fields, formFields)
        return
    }
}
