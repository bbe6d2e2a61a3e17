package com.draletra.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Border radius tokens. */
object DraletraRadius {
    val sm = RoundedCornerShape(6.dp)
    val md = RoundedCornerShape(10.dp)
    val lg = RoundedCornerShape(14.dp)
    val xl = RoundedCornerShape(20.dp)
    /**
     * 999.dp is clamped to half the shape's size, so both ends come out fully round.
     */
    val pill = RoundedCornerShape(999.dp)
    // Square avatar/logo with softly rounded corners.
    val avatarSq = RoundedCornerShape(12.dp)
}
