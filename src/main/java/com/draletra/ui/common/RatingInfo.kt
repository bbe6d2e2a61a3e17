/*
 * Shows a small info icon that, when tapped, opens a dialog explaining how a business or client
 * rating is worked out. Tapping sets a remembered flag. While the flag is true, the dialog shows
 * the title and body that ratingExplain picks for the given kind. Dismissing the dialog or
 * pressing its button clears the flag.
 */
package com.draletra.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors

/** Кнопка ⓘ — показує, як саме рахується рейтинг (бізнес / клієнт). */
@Composable
fun RatingInfoIcon(
    kind: RatingKind,
    tint: Color = DraletraColors.muted,
    size: Int = 16,
) {
    // Held with remember, so the dialog closes again if the activity is recreated or the icon
    // leaves composition.
    var show by remember { mutableStateOf(false) }
    Icon(
        Icons.Outlined.Info,
        contentDescription = "Як рахується рейтинг?",
        tint = tint,
        modifier = Modifier.size(size.dp).clickable { show = true },
    )
    if (show) {
        // The texts are built only while the dialog is open.
        val (title, body) = ratingExplain(kind)
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = { TextButton(onClick = { show = false }) { Text("Зрозуміло") } },
            title = { Text(title, fontWeight = FontWeight.Bold) },
            text = { Text(body, fontSize = 14.sp, lineHeight = 20.sp) },
        )
    }
}

/**
 * The when has no else branch, so adding a RatingKind value will not compile until a branch is
 * added here. Each branch returns a (title, body) pair.
 */
private fun ratingExplain(kind: RatingKind): Pair<String, String> = when (kind) {
    RatingKind.Business -> "⭐ Рейтинг бізнесу" to
        "Середня оцінка від клієнтів за проведені зустрічі (1–5 зірок).\n\n" +
        "• Клієнт після завершеної зустрічі може поставити оцінку.\n" +
        "• Показник — середнє всіх оцінок; у дужках їх кількість.\n" +
        "• Допомагає новим клієнтам обрати спеціаліста."
    RatingKind.ClientGlobal -> "⭐ Рейтинг клієнта" to
        "Середня оцінка від спеціалістів по всій платформі (як в Uber, 1–5 зірок).\n\n" +
        "• Після кожної зустрічі спеціаліст оцінює клієнта.\n" +
        "• Показник — середнє всіх таких оцінок від різних бізнесів.\n" +
        "• Допомагає спеціалістам бачити надійність клієнта."
}
