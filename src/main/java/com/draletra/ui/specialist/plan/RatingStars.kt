package com.draletra.ui.specialist.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors

/**
 * Five stars; a tap on star n calls [onRate] with n, a tap on the current rating calls it with 0
 * (clear). Callers pass the rating as [stars] or as [current].
 */
@Composable
fun RatingStars(stars: Int = 0, current: Int = stars, onRate: (Int) -> Unit) {
    Row {
        for (n in 1..5) {
            Text(
                if (n <= current) "★" else "☆",
                color = if (n <= current) DraletraColors.yellow else DraletraColors.muted,
                fontSize = 28.sp,
                modifier = Modifier.clip(CircleShape).clickable { onRate(if (n == current) 0 else n) }.padding(4.dp),
            )
        }
    }
}
