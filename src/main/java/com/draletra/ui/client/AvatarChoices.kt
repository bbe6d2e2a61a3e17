/*
 * Draws one 44dp round tile per entry of CLIENT_AVATARS inside the caller's FlowRow, tinted green
 * when the tile matches avatarState. A tap updates avatarState first and then launches
 * saveProfileState in the given scope. That save reads the name and avatar from the states when it
 * runs, so it sends the new choice. An empty string means no avatar is selected, so no tile is
 * highlighted.
 */
package com.draletra.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Показывает набор аватаров: тап выбирает/снимает. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AvatarChoices(
    scope: CoroutineScope,
    api: ClientApi,
    store: ClientStorage,
    avatarState: androidx.compose.runtime.MutableState<String>,
    nameState: androidx.compose.runtime.MutableState<String>,
) {
    // Selection is by string equality, so duplicate entries in CLIENT_AVATARS would highlight
    // together.
    CLIENT_AVATARS.forEach { a ->
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    if (avatarState.value == a) Color(0xFFC8E6C9) else Color(0xFFF4F4F4),
                )
                .clickable {
                    // Повторный тап по уже выбранному — снимает аватар
                    avatarState.value = if (avatarState.value == a) "" else a
                    // Each tap starts its own save. If a save fails, the new selection stays on
                    // screen but local storage keeps the old avatar.
                    scope.launch { saveProfileState(api, store, nameState, avatarState) }
                },
            contentAlignment = Alignment.Center,
        ) { Text(a, fontSize = 22.sp) }
    }
}
