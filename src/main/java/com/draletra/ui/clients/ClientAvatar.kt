package com.draletra.ui.clients

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.draletra.data.auth.ClientStorage
import com.draletra.ui.specialist.plan.InitialsAvatar

/** Аватар клієнта: фото з сервера (url — шлях від хоста) або ініціали імені. */
@Composable
fun ClientAvatar(url: String?, name: String, size: Dp, onClick: () -> Unit) {
    val m = Modifier.size(size).clip(CircleShape).clickable(onClick = onClick)
    if (url != null) AsyncImage("${ClientStorage.BASE_URL}$url", null, m, contentScale = ContentScale.Crop)
    else Box(m) { InitialsAvatar(name, size) }
}
