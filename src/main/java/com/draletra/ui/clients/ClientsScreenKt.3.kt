package com.draletra.ui.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draletra.ui.specialist.plan.InitialsAvatar
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

// One client row: avatar, name, phone, visit summary and a call button.
@Composable
fun ClientRow(
    client: Client,
    onClick: () -> Unit,
    onAvatarClick: () -> Unit = onClick,
    onCall: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape    = DraletraRadius.lg,
        colors   = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            Modifier.padding(start = 12.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar — photo or emoji or initials. Only the photo is tappable.
            if (client.appAvatarUrl.isNotBlank()) {
                // The stored path is appended straight after the host, so it must begin with its
                // own "/". Only this photo gets its own click target, and a tap on it fires
                // onAvatarClick instead of the card's onClick. onAvatarClick defaults to onClick.
                AsyncImage(
                    model = "${com.draletra.data.auth.ClientStorage.BASE_URL}${client.appAvatarUrl}",
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onAvatarClick),
                    contentScale = ContentScale.Crop,
                )
            } else if (client.appAvatar.isNotBlank()) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(DraletraColors.greenBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(client.appAvatar, fontSize = 24.sp)
                }
            } else {
                // "?" keeps the initials avatar from receiving an empty name.
                InitialsAvatar(client.displayName.ifBlank { "?" }, 48.dp)
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the text column all width left after the avatar and button, so a
            // long name ellipsizes rather than pushing the call button off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    client.displayName.ifBlank { "Без імені" },
                    color = DraletraColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(client.phone, color = DraletraColors.textSecondary, fontSize = 13.sp)
                // When lastSeenLabel returns blank, the ", останній візит" suffix is left out
                // entirely and only the visit count shows.
                val last = lastSeenLabel(client.lastSeen)
                Text(
                    buildString {
                        append(visitsLabel(client.stats.total))
                        if (last.isNotBlank()) append(", останній візит $last")
                    },
                    color = DraletraColors.muted,
                    fontSize = 12.sp,
                )
                // The rating line is hidden when ratingCount is 0. Otherwise 12 ratings averaging
                // 4.5 render as "★ " + fmtRating(4.5) + " (12)".
                if (client.stats.ratingCount > 0) {
                    Text(
                        "★ ${fmtRating(client.stats.rating)} (${client.stats.ratingCount})",
                        color = DraletraColors.green,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            FilledIconButton(
                onClick = onCall,
                modifier = Modifier.size(40.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = DraletraColors.green,
                ),
            ) {
                // The icon is the button's only content, so this description is what accessibility
                // services announce for the call action.
                Icon(
                    Icons.Filled.Phone,
                    contentDescription = "Подзвонити",
                    tint = Color.White,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
