/*
 * Suspend action that saves edited custom client fields, closes the fields editor and reloads
 * clients, reporting any exception through onError.
 */
package com.draletra.ui.clients

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi

// Зберегти редагований набір кастомних полів (id + label + type), закрити
// редактор полів і перечитати клієнтів.
internal class SaveFieldsAction(private val api: DraletraApi, private val newFields: List<ClientField>, private val onError: (String) -> Unit, private val showFieldsEditor: MutableState<Boolean>, private val onSessionExpired: () -> Unit, private val loading: MutableState<Boolean>, private val loadError: MutableState<String?>, private val clients: MutableState<List<Client>>, private val fields: MutableState<List<ClientField>>, private val formFields: MutableState<List<ClientField>>) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // Each field becomes an (id, label, fieldType) triple, kept in newFields order.
            val list = newFields.map { Triple(it.id, it.label, it.fieldType) }
            api.updateClientFields(list)
            // Runs only after updateClientFields returns, so a failed save leaves the editor open.
            setShowFieldsEditor(showFieldsEditor, false)
            reloadClients(api, onSessionExpired, loading, loadError, clients, fields, formFields)
        } catch (e: Exception) {
            // A reload failure also ends up here; a null message falls back to a generic
            // save-error text.
            onError(e.message ?: "Помилка збереження")
        }
        return
    }
}
