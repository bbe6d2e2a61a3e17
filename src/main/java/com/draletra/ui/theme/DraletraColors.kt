/*
 * Holds the app's fixed Compose colors in one object so that screens read shared constants instead
 * of repeating hex literals. The later block adds aliases that point at the same Color as an
 * earlier field, plus a few extra shades.
 */
package com.draletra.ui.theme

import androidx.compose.ui.graphics.Color

/** App color palette. */
object DraletraColors {
    val green = Color(0xFF34A853)
    val yellow = Color(0xFFFBBC04)
    val red = Color(0xFFEA4335)
    val background = Color(0xFFF3F3F3)
    val surface = Color.White
    val textPrimary = Color(0xFF404040)
    val textSecondary = Color(0xFF505050)
    val textOnButton = Color.White
    val muted = Color(0xFF919191)
    val divider = Color(0xFFD9D9D9)
    val selectedDayBorder = Color(0xFF000000)

    val greenBg = Color(0xFFE8F7EE)
    val yellowBg = Color(0xFFFFF4E0)
    val yellowText = Color(0xFF92710A)
    val redBg = Color(0xFFFEE2E2)

    val greenSoft = Color(0xFFBAE4C5)
    val navPill = Color(0xFFDEFAE6)
    val navIcon = Color(0xFF434343)
    val pastDay = Color(0xFFC3C3C3)

    val telegram = Color(0xFF2AABEE)

    // Names the screens use for the same hues, and a few shades beside them.
    val primary = green
    val brand = green
    val greenDark = Color(0xFF1E8E3E)
    /**
     * danger and statusRed hold the same value as red, so changing red changes all three together.
     */
    val danger = red
    val statusRed = red
    val amber = Color(0xFFF9AB00)
    val orange = Color(0xFFFA7B17)
    val textWhite = Color.White
    val graySoft = Color(0xFFEDEDED)
    val border = Color(0xFFE5E7EB)
    val borderDark = Color(0xFFC3C3C3)
}
