/*
 * Shared helpers for the specialist plan screens: Ukrainian-locale date and time formatters, an
 * hours-and-minutes duration label, and circular avatar composables. BookingAvatar takes the first
 * available source in order: the remote image, then the booking's text avatar, then
 * InitialsAvatar.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.draletra.data.model.Booking
import com.draletra.ui.theme.DraletraColors

import java.time.format.DateTimeFormatter
import java.util.Locale

val UA = Locale("uk")
val HHMM = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Month names come out in Ukrainian because UA is passed here.
 */
val DATE_LONG = DateTimeFormatter.ofPattern("d MMMM yyyy", UA)

/**
 * Whole hours and leftover minutes are split, so 90 gives "1 год 30 хв", 120 gives "2 год", and 0
 * gives "0 хв".
 */
fun durationLabel(min: Int): String {
    val h = min / 60; val m = min % 60
    return when {
        h > 0 && m > 0 -> "${h} год ${m} хв"
        h > 0 -> "${h} год"
        else -> "${m} хв"
    }
}

@Composable
fun InitialsAvatar(name: String, size: Dp) {
    // A blank or empty name gives no first character, so "?" is shown.
    val initial = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
    Box(modifier = Modifier.size(size).clip(CircleShape).background(DraletraColors.green),
        contentAlignment = Alignment.Center) {
        // The letter scales with the circle: a 40 dp avatar gets about 16.8 sp text.
        Text(initial, color = Color.White, fontSize = (size.value * 0.42).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun BookingAvatar(booking: Booking, size: Dp) {
    // The branches are checked top to bottom, so a non-blank URL wins even when appAvatar is also
    // set.
    when {
        // The avatar URL is a path relative to the server host
        booking.appAvatarUrl.isNotBlank() -> AsyncImage(
            model = com.draletra.data.auth.ClientStorage.BASE_URL + booking.appAvatarUrl,
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop)
        booking.appAvatar.isNotBlank() -> Box(
            modifier = Modifier.size(size).clip(CircleShape).background(DraletraColors.greenBg),
            contentAlignment = Alignment.Center
        ) {
            // The text avatar is drawn at half the circle size, larger than the initial letter.
            Text(booking.appAvatar, fontSize = (size.value * 0.5).sp)
        }
        else -> InitialsAvatar(booking.name.ifBlank { "?" }, size)
    }
}

@Composable
fun ArrowButton(symbol: String, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp)
    ) {
        // The symbol is drawn as text, not as an icon, inside a 48 dp tap area.
        Text(symbol, color = Color(0xFF111111), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}
