package com.draletra.ui.clients

import androidx.compose.runtime.MutableState

// Відкрити лайтбокс з аватаркою; якщо її ще немає — редагувати клієнта.
internal class OpenAvatarOrEditAction(private val client: Client, private val enlargedAvatarUrl: MutableState<String?>, private val editing: MutableState<Client?>) : () -> Unit {
    override fun invoke() {
        // A whitespace-only URL counts as no avatar, so such clients go straight to editing.
        if (!client.appAvatarUrl.isBlank()) { setEnlargedAvatarUrl(enlargedAvatarUrl, client.appAvatarUrl) } else { setEditing(editing, client) }
        return
    }
}
