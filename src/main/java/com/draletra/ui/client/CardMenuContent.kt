package com.draletra.ui.client

import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draletra.data.api.ClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Items of a business card's ⋮ menu: move to the archive, or block. Each closes the menu, calls
 * the server and reloads the three lists; a failure shows the server's error.
 */
@Composable
internal fun CardMenuContent(
    onDismiss: () -> Unit,
    business: Business,
    context: Context,
    scope: CoroutineScope,
    api: ClientApi,
    loading: MutableState<Boolean>,
    businesses: MutableState<List<Business>>,
    archived: MutableState<List<Business>>,
    blocked: MutableState<List<Business>>,
) {
    fun act(done: String, call: suspend () -> Unit) {
        onDismiss()
        scope.launch {
            try {
                call()
                reload(context, api, loading, businesses, archived, blocked)
                toast(context, done)
            } catch (e: Exception) {
                toast(context, e.message ?: "Помилка мережі")
            }
        }
    }
    DropdownMenuItem(text = { Text("📦 В архів") },
        onClick = { act("📦 «${business.name}» в архіві") { api.archiveBusiness(business.slug) } })
    DropdownMenuItem(text = { Text("🚫 Заблокувати") },
        onClick = { act("🔒 «${business.name}» заблоковано") { api.blockBusiness(business.slug) } })
}
