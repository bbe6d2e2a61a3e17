package com.draletra.ui.client

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.ClientApi
import kotlinx.coroutines.launch

/**
 * Содержимое строки заблокированного организатора: аватар, статус-иконка, название,
 * кнопка «Разблокировать».
 */
@Composable
private fun ColumnScope.BusinessRowContent(
    business: Business,
    scope: kotlinx.coroutines.CoroutineScope,
    api: ClientApi,
    context: Context,
    loading: MutableState<Boolean>,
    businesses: MutableState<List<Business>>,
    archived: MutableState<List<Business>>,
    blocked: MutableState<List<Business>>,
) {
    Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Аватар организатора
        val b = business
        // Avatar priority: image URL first, then emoji, then initials from the name.
        if (b.avatarUrl.isNotBlank()) {
            // avatarUrl is appended to the host as a relative path.
            coil.compose.AsyncImage(
                model = com.draletra.data.auth.ClientStorage.BASE_URL + b.avatarUrl,
                contentDescription = null,
                modifier = Modifier.size(34.dp).clip(CircleShape),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        } else if (b.avatarEmoji.isNotBlank()) {
            Box(
                Modifier.size(34.dp).clip(CircleShape)
                    .background(com.draletra.ui.theme.DraletraColors.greenBg),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.material3.Text(b.avatarEmoji, fontSize = 18.sp)
            }
        } else {
            com.draletra.ui.specialist.plan.InitialsAvatar(b.name, size = 34.dp)
        }
        Spacer(Modifier.width(10.dp))

        // Иконка блокировки + название
        Icon(
            imageVector = Icons.Default.Block,
            contentDescription = "Заблоковано",
            modifier = Modifier.size(16.dp),
            tint = com.draletra.ui.theme.DraletraColors.textPrimary,
        )
        Spacer(Modifier.width(4.dp))
        // weight(1f) takes the remaining width, pushing the button to the row's end. maxLines = 1
        // keeps the row one line tall.
        Text(
            b.name,
            modifier = Modifier.weight(1f),
            color = com.draletra.ui.theme.DraletraColors.textSecondary,
            fontSize = 14.sp,
            maxLines = 1,
        )

        // Кнопка «Разблокировать»
        val onUnblock: () -> Unit = androidx.compose.runtime.remember(b, scope, api, context) {
            {
                // Set before launching so the loading state shows before the request starts.
                loading.value = true
                scope.launch {
                    try {
                        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                            // The network call runs on Dispatchers.IO. The list updates and toasts
                            // below resume on the scope's own dispatcher.
                            api.unblockBusiness(b.id)
                        }
                        // Lists change only after the call succeeds, so a failure leaves all three
                        // untouched. Matching is by id, and an id that isn't present leaves the
                        // list as it was.
                        businesses.value = businesses.value.map { if (it.id == b.id) it.copy(archived = false) else it }
                        archived.value = archived.value.map { if (it.id == b.id) it.copy(archived = false) else it }
                        // The business stays in businesses and archived with archived = false. It
                        // is removed from blocked only.
                        blocked.value = blocked.value.filterNot { it.id == b.id }
                        android.widget.Toast.makeText(context, "${b.name} — разблокировано",
                            android.widget.Toast.LENGTH_SHORT).show()
                    } catch (_: Exception) {
                        android.widget.Toast.makeText(context, "Ошибка разблокировки",
                            android.widget.Toast.LENGTH_LONG).show()
                    } finally {
                        // Runs on success and on every caught failure, so loading never stays true
                        // after the call ends.
                        loading.value = false
                    }
                }
            }
        }

        androidx.compose.material3.TextButton(
            onClick = onUnblock,
            content = { Text("Разблокировать") },
        )
    }
}
