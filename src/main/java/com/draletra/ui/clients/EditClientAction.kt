/*
 * Click handler that passes its captured client and editing state to setEditing.
 */
package com.draletra.ui.clients

import androidx.compose.runtime.MutableState

// Відкрити редагування клієнта.
internal class EditClientAction(private val client: Client, private val editing: MutableState<Client?>) : () -> Unit {
    override fun invoke() {
        setEditing(editing, client)
        return
    }
}
