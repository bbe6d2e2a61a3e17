package com.draletra.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette. */
object DraletraColors {
    /**
     * Values are ARGB; the leading FF keeps every color fully opaque.
     */
    val Green = Color(0xFF34A853)
    val Yellow = Color(0xFFFBBC04)
    val Red = Color(0xFFEA4335)
    val Background = Color(0xFFF3F3F3)
    val Surface = Color.White
    val TextPrimary = Color(0xFF404040)
    val TextSecondary = Color(0xFF505050)
    val TextOnButton = Color.White
    val Muted = Color(0xFF919191)
    val Divider = Color(0xFFD9D9D9)
    val SelectedDayBorder = Color(0xFF000000)

    /**
     * Light tints of the Green, Yellow and Red hues above, meant for backgrounds.
     */
    val GreenBg = Color(0xFFE8F7EE)
    val YellowBg = Color(0xFFFFF4E0)
    val YellowText = Color(0xFF92710A)
    val RedBg = Color(0xFFFEE2E2)

    val GreenSoft = Color(0xFFBAE4C5)
    val NavPill = Color(0xFFDEFAE6)
    val NavIcon = Color(0xFF434343)
    val PastDay = Color(0xFFC3C3C3)

    val Telegram = Color(0xFF2AABEE)
}
