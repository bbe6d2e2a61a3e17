/*
 * Draws one business as a card row: an avatar, a text column with name, address, rating and
 * status, and a three-dot overflow menu at the right. The class holds the business plus shared
 * state holders (loading flag and the businesses, archived and blocked lists) and does not change
 * them itself. It passes them unchanged to CardMenuContent when the menu opens. The only state it
 * creates is the menu's own expanded flag.
 */
package com.draletra.ui.client

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draletra.data.api.ClientApi
import com.draletra.ui.common.RatingInfoIcon
import com.draletra.ui.common.RatingKind
import com.draletra.ui.specialist.plan.InitialsAvatar
import com.draletra.ui.theme.DraletraColors
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance is bound to one Business. The Context, CoroutineScope, ClientApi and the four
 * MutableState holders are only forwarded to CardMenuContent, so the menu's actions can update the
 * same lists the caller renders.
 */
internal class BusinessCardContent(
    private val business: Business,
    private val context: Context,
    private val scope: CoroutineScope,
    private val api: ClientApi,
    private val loading: MutableState<Boolean>,
    private val businesses: MutableState<List<Business>>,
    private val archived: MutableState<List<Business>>,
    private val blocked: MutableState<List<Business>>,
) {
    @Composable
    internal fun ColumnScope.Content() {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Avatar fallback order: a non-blank avatarUrl wins, then a non-blank avatarEmoji,
            // then initials built from the name. All three are 56 dp so the text column lines up
            // the same way for every card.
            if (business.avatarUrl.isNotBlank()) {
                // The URL is built by plain string concatenation of BASE_URL and avatarUrl, so
                // avatarUrl is treated as a path relative to that base.
                AsyncImage(model = com.draletra.data.auth.ClientStorage.BASE_URL + business.avatarUrl, contentDescription = null,
                    modifier = Modifier.size(56.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            } else if (business.avatarEmoji.isNotBlank()) {
                Box(Modifier.size(56.dp).clip(CircleShape).background(DraletraColors.greenBg), contentAlignment = Alignment.Center) {
                    Text(business.avatarEmoji, fontSize = 24.sp)
                }
            } else {
                InitialsAvatar(business.name, 56.dp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the avatar, the spacer and the
            // menu button, which keeps the button pinned to the right edge; long names wrap to at
            // most two lines and then ellipsize.
            Column(Modifier.weight(1f)) {
                Text(business.name, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    color = DraletraColors.textPrimary,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (business.address.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Default.LocationOn, null, tint = DraletraColors.muted, modifier = Modifier.size(16.dp))
                        Text(business.address, fontSize = 13.sp, fontWeight = FontWeight.Normal, color = DraletraColors.muted)
                    }
                }
                // The star row appears only when ratingCount is above zero, so an unrated business
                // shows none; e.g. rating 4.8 with ratingCount 12 renders "4.8 (12)".
                if (business.ratingCount > 0) {
                    Spacer(Modifier.height(3.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Default.Star, null, tint = DraletraColors.green, modifier = Modifier.size(16.dp))
                        Text("${business.rating} (${business.ratingCount})", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = DraletraColors.green)
                        RatingInfoIcon(RatingKind.Business, size = 16)
                    }
                }
                // Only these three status values produce a label: "frozen" gets the snowflake
                // text, while "paused" and "suspended" share the pause text. Any other status
                // shows nothing.
                if (business.status == "frozen" || business.status == "paused" || business.status == "suspended") {
                    Text(if (business.status == "frozen") "❄️ закритий" else "⏸ призупинений", fontSize = 10.sp, color = DraletraColors.muted)
                }
            }
            // 3 вертикальные точки.
            var cardMenuExpanded by remember(business.slug) { mutableStateOf(false) }
            Box {
                IconButton(onClick = { cardMenuExpanded = true }) { Icon(Icons.Default.MoreVert, contentDescription = null) }
                DropdownMenu(expanded = cardMenuExpanded, onDismissRequest = { cardMenuExpanded = false }) {
                    // onDismiss lets CardMenuContent close the menu after an action, using the
                    // same flag the outside-tap dismiss clears.
                    CardMenuContent(onDismiss = { cardMenuExpanded = false }, business = business,
                        context = context, scope = scope, api = api, loading = loading,
                        businesses = businesses, archived = archived, blocked = blocked)
                }
            }
        }
    }

}
