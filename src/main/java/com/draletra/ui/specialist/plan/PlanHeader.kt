/*
 * Draws the specialist screen's top bar, with an avatar, the business name, a loading spinner, a
 * paused-bookings badge and a settings menu. On first composition two effects run. One reads the
 * bookings_paused flag through the token-authorised client. The other fetches info without a token
 * and writes avatar_url and avatar_emoji back into AuthStorage. The menu toggles the flag with
 * saveSettings and changes local state only after the call returns. Every network exception is
 * swallowed, so the previous state stays on screen.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun SpecialistHeader(
    businessName: String, isLoading: Boolean,
    onOpenProfile: () -> Unit = {},
    onLogout: () -> Unit = {},
) {
    val headerBg = Color(0xFF404040)
    val onHeader = Color.White
    val ctx = LocalContext.current
    // Remembered so AuthStorage.get runs once for this composable's lifetime rather than on every
    // recomposition.
    val auth = remember { AuthStorage.get(ctx) }
    // Authorised API client built from the stored session.
    fun api() = DraletraApi(auth.baseUrl ?: "", auth.slug ?: "", auth.token)
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    // Null means the pause state is unknown: the badge stays hidden and the toggle stays disabled
    // until the settings load succeeds, and it remains null if that load throws.
    var paused by remember { mutableStateOf<Boolean?>(null) }
    var pauseBusy by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A missing key reads as not paused.
        try { paused = api().adminSettings().optBoolean("bookings_paused", false) } catch (_: Exception) {}
    }
    // Аватар оновлюється з бекенду.
    var avatarUrl by remember { mutableStateOf(auth.avatarUrl) }
    var avatarEmoji by remember { mutableStateOf(auth.avatarEmoji) }
    // Read once and appended as a query parameter, so a changed version gives a different image
    // URL for the same path.
    val avatarVer = remember { auth.avatarVersion }
    LaunchedEffect(Unit) {
        try {
            // Passes null as the token, so this request carries no session. A missing baseUrl or
            // slug exits the effect and keeps the cached avatar values.
            val info = DraletraApi(
                auth.baseUrl ?: return@LaunchedEffect,
                auth.slug ?: return@LaunchedEffect,
                null,
            ).info()
            // A missing field becomes an empty string, which clears the cached value and lets the
            // header fall back to emoji or initials.
            avatarUrl = info.optString("avatar_url", "")
            avatarEmoji = info.optString("avatar_emoji", "")
            auth.avatarUrl = avatarUrl
            auth.avatarEmoji = avatarEmoji
        } catch (_: Exception) {}
    }

    // zIndex with an unclipped shadow lets the shadow draw over the content laid out below the
    // header.
    Row(
        modifier = Modifier
            .fillMaxWidth().zIndex(1f).shadow(6.dp, clip = false).background(headerBg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Priority is image URL, then emoji, then initials from the business name.
        if (avatarUrl.isNotBlank()) {
            // A trailing slash on baseUrl is trimmed, so "base/" with avatarUrl "/a.png" and
            // version 3 gives "base/a.png?v=3".
            AsyncImage(
                model = (auth.baseUrl ?: "").trimEnd('/') + avatarUrl + "?v=" + avatarVer,
                contentDescription = null,
                modifier = Modifier.size(46.dp).clip(CircleShape).border(2.dp, Color.White, CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else if (avatarEmoji.isNotBlank()) {
            Box(
                modifier = Modifier.size(46.dp).clip(CircleShape).background(DraletraColors.greenBg)
                    .border(2.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(avatarEmoji, fontSize = 24.sp) }
        } else {
            Box(
                modifier = Modifier.border(2.dp, Color.White, CircleShape),
            ) { InitialsAvatar(businessName, 46.dp) }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            businessName, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            color = onHeader, modifier = Modifier.weight(1f),
        )
        if (isLoading) {
            CircularProgressIndicator(Modifier.size(20.dp).padding(end = 8.dp), color = onHeader, strokeWidth = 2.dp)
        }
        // Compared with true because the state is nullable, and null shows no badge.
        if (paused == true) {
            Surface(shape = DraletraRadius.pill, color = DraletraColors.yellowBg) {
                Text("● Запис призупинено", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                    color = DraletraColors.yellowText, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
            }
            Spacer(Modifier.width(4.dp))
        }
        // Налаштування: призупинити/відновити запис і вихід.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Налаштування", tint = onHeader)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Enabled only when no save is running and the state is known. This blocks
                // overlapping requests and toggling from an unknown state.
                DropdownMenuItem(
                    text = { Text(
                        when {
                            // Checked first so the label shows the waiting text for the whole
                            // request.
                            pauseBusy -> "Зачекайте…"
                            paused == true -> "▶ Відновити записи"
                            else -> "⏸ Призупинити записи"
                        },
                    ) },
                    onClick = {
                        val target = !(paused ?: false)
                        pauseBusy = true
                        scope.launch {
                            // The target is computed from the state at click time. On failure,
                            // paused keeps its old value. The busy flag is cleared and the menu
                            // closes whether or not the save succeeded.
                            try {
                                api().saveSettings(JSONObject().put("bookings_paused", target))
                                paused = target
                            } catch (_: Exception) {}
                            pauseBusy = false; menuOpen = false
                        }
                    },
                    enabled = !pauseBusy && paused != null,
                )
                // Closes the menu before handing logout to the caller.
                DropdownMenuItem(text = { Text("Вийти") }, onClick = { menuOpen = false; onLogout() })
            }
        }
    }
}
