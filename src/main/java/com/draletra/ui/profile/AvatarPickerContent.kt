/*
 * Draws one round tile per entry in BUSINESS_AVATARS and lets a tap toggle the chosen emoji. A tap
 * first updates the shared avatarEmoji state, then copies it into auth, then sends it to the
 * server on the caller's scope. Any exception from that save is swallowed, so the local choice
 * stays even if the server never gets it.
 */
package com.draletra.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun AvatarPickerContent(
    auth: AuthStorage,
    scope: CoroutineScope,
    api: DraletraApi,
    avatarEmoji: MutableState<String>,
) {
    // Selection is plain string equality, so when avatarEmoji is empty no tile is highlighted.
    BUSINESS_AVATARS.forEach { a ->
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    if (avatarEmoji.value == a) Color(0xFFC8E6C9) else Color(0xFFF4F4F4),
                )
                .clickable {
                    // Tapping the selected emoji clears it
                    val next = if (avatarEmoji.value == a) "" else a
                    // The state is written before auth so both hold the same value; tapping the
                    // already chosen "a" stores "" in each.
                    avatarEmoji.value = next; auth.avatarEmoji = avatarEmoji.value
                    // This runs without waiting, and a failure neither retries nor reverts the
                    // state or auth.
                    scope.launch { try { api.saveSettings(JSONObject().put("avatar_emoji", avatarEmoji.value)) } catch (_: Exception) { } }
                },
            contentAlignment = Alignment.Center,
        ) { Text(a, fontSize = 22.sp) }
    }
}
