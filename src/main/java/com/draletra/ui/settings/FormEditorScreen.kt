package com.draletra.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps field type keys to their Ukrainian display labels.
 */
private val TYPE_LABELS = mapOf(
    "text"     to "Короткий текст",
    "textarea" to "Довгий текст",
    "tel"      to "Телефон",
    "email"    to "Email",
    "select"   to "Список (вибір)",
)

/**
 * The list order is the order the emojis appear in the picker grid.
 */
val FIELD_EMOJIS = listOf(
    "📅","🎂","📧","📞","🚗","📍","💬","⭐","✂️","💇","💅",
    "🧖","🐕","🐈","📦","📝","👤","🏠","💳","⏰","🎁","🔧",
    "🧾","🌸",
)

// Formats a duration in minutes as hours and minutes
fun durLabel(min: Int): String { val h=min/60;val m=min%60; return when { h==0->"$m хв";m==0->"$h год";else->"$h год $m хв" } }

@Composable
fun EmojiPickerDialog(current: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Neither button hides the dialog itself, so the caller must stop showing it from both onPick
    // and onDismiss. The confirm button passes an empty string to onPick instead of an emoji.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = { TextButton(onClick = { onPick("") }) { Text("✕ Без emoji", fontSize = 11.sp) } },
        dismissButton    = { TextButton(onClick = onDismiss) { Text("Скасувати", fontSize = 11.sp) } },
        title            = { Text("Обери emoji", fontSize = 14.sp) },
        text             = {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                verticalArrangement   = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)
            ) {
                // Tapping a tile reports that emoji at once; there is no separate confirm step.
                FIELD_EMOJIS.forEach { emoji ->
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(L2).clickable { onPick(emoji) }, contentAlignment = Alignment.Center) {
                        Text(emoji, fontSize = 20.sp)
                    }
                }
            }
        }
    )
}
