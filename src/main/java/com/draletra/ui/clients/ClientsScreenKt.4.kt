package com.draletra.ui.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.common.RatingInfoIcon
import com.draletra.ui.common.RatingKind
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

private val StatBlue = Color(0xFF1976D2)
private val StatAmber = DraletraColors.yellowText       // ⭐ рейтинги
private val StatAmberBg = DraletraColors.yellowBg
private val StatPurple = Color(0xFF7E22CE)            // скасування

/**
 * Рейтинг клієнта + ряд плиток: Всього / Майбутні / Скасувань.
 */
@Composable
fun ClientStatsPanel(s: ClientStats) {
    // List order sets the left-to-right tile order.
    val cells = listOf(
        StatCell("Всього", s.total, DraletraColors.textPrimary),
        StatCell("Майбутні", s.upcoming, StatBlue),
        StatCell("Скасувань", s.cancellations, StatPurple),
    )
    // The rating strip is always drawn, even without ratings. The ratingCount > 0 check is
    // repeated for background, text and icon colour, so all three switch together.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Без оцінок — нейтральний фон і приглушений текст.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = DraletraRadius.md,
                color = if (s.ratingCount > 0) StatAmberBg else DraletraColors.background,
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With zero ratings the score is never formatted, so a rating value without
                    // any ratings is never shown.
                    Text(
                        if (s.ratingCount > 0) {
                            "★ ${fmtRating(s.rating)} · ${s.ratingCount} оцінок"
                        } else {
                            "Ще немає оцінок зустрічей"
                        },
                        color = if (s.ratingCount > 0) StatAmber else DraletraColors.muted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    RatingInfoIcon(
                        RatingKind.ClientGlobal,
                        if (s.ratingCount > 0) StatAmber else DraletraColors.muted,
                        15,
                    )
                }
            }
        // Tiles are laid out three per row. With the current three cells this is one full row, but
        // extra cells would wrap, for example four cells give rows of 3 and 1, and the second row
        // gets two trailing spacers so its tile keeps the width of a full-row tile.
        cells.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { cell ->
                    Column(
                        Modifier.weight(1f).clip(DraletraRadius.md)
                            .background(DraletraColors.background)
                            .border(1.dp, DraletraColors.divider, DraletraRadius.md)
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            cell.value.toString(),
                            color = cell.color,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // One line per label keeps tiles in a row at equal height, since the row
                        // aligns them to the top.
                        Text(
                            cell.label,
                            color = DraletraColors.muted,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
                // короткий останній ряд вирівнюємо під сітку
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
