/*
 * Draws one row for a blocked business inside a surrounding column: an avatar chosen from a server
 * image, an emoji or initials, then a lock icon, the name and two text buttons. The unblock button
 * hands the business, scope, API, context and the shared loading and list states to an
 * UnblockBusinessClick, which launches the request. The remove button gives the business and the
 * removeTarget state to RemoveBusinessClick. Both handlers are cached with remember, so
 * recomposition reuses them until their keys change.
 */
package com.draletra.ui.client

import android.content.Context

import androidx.compose.foundation.background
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draletra.data.api.ClientApi
import com.draletra.ui.specialist.plan.InitialsAvatar
import com.draletra.ui.theme.DraletraColors

import kotlinx.coroutines.CoroutineScope

/**
 * Action row for one blocked business: avatar, lock icon, name, an unblock button and a remove button.
 */
@Composable
internal fun ColumnScope.BlockedBusinessRow(
    b: Business,
    scope: CoroutineScope,
    api: ClientApi,
    ctx: Context,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    businesses: androidx.compose.runtime.MutableState<List<Business>>,
    archived: androidx.compose.runtime.MutableState<List<Business>>,
    blocked: androidx.compose.runtime.MutableState<List<Business>>,
    removeTarget: androidx.compose.runtime.MutableState<Business?>,
) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The branches are checked in order, so an image URL wins over an emoji, and
                // initials are used only when both are blank; for example, an empty avatarUrl with
                // a non-blank avatarEmoji gives the green emoji circle.
                when {
                    // The URL is BASE_URL and avatarUrl joined with nothing added between them, so
                    // avatarUrl must already be a path that fits onto BASE_URL.
                    b.avatarUrl.isNotBlank() -> coil.compose.AsyncImage(
                        model = "${com.draletra.data.auth.ClientStorage.BASE_URL}${b.avatarUrl}",
                        contentDescription = null,
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                        modifier = Modifier.size(34.dp).clip(CircleShape),
                    )
                    b.avatarEmoji.isNotBlank() -> Box(
                        Modifier.size(34.dp).clip(CircleShape).background(DraletraColors.greenBg),
                        contentAlignment = Alignment.Center,
                    ) { Text(b.avatarEmoji, fontSize = 18.sp) }
                    else -> InitialsAvatar(b.name, 34.dp)
                }
                Spacer(Modifier.width(10.dp))
                // Иконка блокировки + название
                Icon(
                    imageVector = Icons.Default.Block,
                    contentDescription = "Заблоковано",
                    modifier = Modifier.size(16.dp),
                    tint = DraletraColors.textPrimary,
                )
                Spacer(Modifier.width(4.dp))
                // Inside the Row, weight(1f) takes all width left over, which pushes both buttons
                // to the end; maxLines = 1 keeps a long name from growing the row.
                Text(b.name, color = DraletraColors.textSecondary, fontSize = 14.sp, maxLines = 1,
                    modifier = Modifier.weight(1f))
                // Keyed on b, scope, api and ctx only, so the cached handler keeps whichever state
                // holders were passed when it was first built.
                TextButton(
                    onClick = remember(b, scope, api, ctx) {
                        UnblockBusinessClick(b, scope, api, ctx, loading, businesses, archived, blocked)
                    },
                ) { Text("✅ Розблокувати", color = DraletraColors.green, fontSize = 12.sp) }
                // Keyed on b alone, so the handler is rebuilt only when the row shows a different
                // business.
                TextButton(
                    onClick = remember(b) { RemoveBusinessClick(b, removeTarget) },
                ) { Text("✕ Видалити", color = DraletraColors.statusRed, fontSize = 12.sp) }
            }
}
