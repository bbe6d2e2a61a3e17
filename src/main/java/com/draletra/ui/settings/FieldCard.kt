package com.draletra.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/**
 * Maps field type keys to their Ukrainian display labels.
 */
internal val TYPE_LABELS = mapOf(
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

// Preset duration chips (minutes); the editor adds the slot length to them.
val DURATIONS = listOf(15, 30, 45, 60, 90, 120)

// Background of the emoji tiles.
val EmojiTileBackground = Color(0xFFF4F4F4)

// Formats a duration in minutes as hours and minutes
fun durLabel(min: Int): String { val h=min/60;val m=min%60; return when { h==0->"$m хв";m==0->"$h год";else->"$h год $m хв" } }

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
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
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(EmojiTileBackground).clickable { onPick(emoji) }, contentAlignment = Alignment.Center) {
                        Text(emoji, fontSize = 20.sp)
                    }
                }
            }
        }
    )
}

// The card that edits one form field, with its emoji picker, move and delete controls, label,
// type and option checkboxes.

@Composable
internal fun FieldCard(
    field: FormField,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onChange: (FormField) -> Unit,
    onMove: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    // Only the picker's visibility lives here. Every field edit goes out through onChange as a
    // copy, so the caller owns the field and this card redraws from whatever it passes back.
    var showEmojiPicker by remember { mutableStateOf(false) }
    if (showEmojiPicker) {
        // Picking an emoji both saves it and closes the dialog. Dismissing closes it and leaves
        // the icon unchanged.
        EmojiPickerDialog(
            field.icon,
            { onChange(field.copy(icon = it)); showEmojiPicker = false },
            { showEmojiPicker = false },
        )
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = DraletraRadius.lg,
        // Disabled fields get a grey background.
        colors = CardDefaults.cardColors(containerColor = if (field.enabled) Color.White else Color(0xFFF7F7F7)),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (field.locked) {
                    Icon(
                        Icons.Default.Lock, "Завжди обов'язкове",
                        Modifier.size(16.dp), tint = DraletraColors.muted,
                    )
                    Spacer(Modifier.width(6.dp))
                } else {
                    // The emoji picker opens only for unlocked fields. A blank icon shows a plus
                    // sign so the tap target stays visible.
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(EmojiTileBackground)
                            .clickable { showEmojiPicker = true },
                        contentAlignment = Alignment.Center,
                    ) { Text(field.icon.ifBlank { "＋" }, fontSize = 20.sp) }
                    Spacer(Modifier.width(6.dp))
                }
                if (field.locked) {
                    Text(
                        field.label, Modifier.weight(1f),
                        color = DraletraColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    )
                } else {
                    // Each keystroke or paste is cut to 60 characters before it is sent to
                    // onChange. Pasting 75 characters stores only the first 60.
                    OutlinedTextField(
                        value = field.label,
                        onValueChange = { onChange(field.copy(label = it.take(60))) },
                        modifier = Modifier.weight(1f).height(52.dp),
                        textStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                        singleLine = true,
                    )
                }
                // The -1 and +1 step directions are left to the caller to apply. At the list ends
                // canMoveUp or canMoveDown disables the button, and the arrow turns muted to
                // match.
                IconButton(onClick = { onMove(-1) }, modifier = Modifier.size(30.dp), enabled = canMoveUp) {
                    Icon(
                        Icons.Default.KeyboardArrowUp, null,
                        tint = if (canMoveUp) DraletraColors.textSecondary else DraletraColors.muted,
                    )
                }
                IconButton(onClick = { onMove(1) }, modifier = Modifier.size(30.dp), enabled = canMoveDown) {
                    Icon(
                        Icons.Default.KeyboardArrowDown, null,
                        tint = if (canMoveDown) DraletraColors.textSecondary else DraletraColors.muted,
                    )
                }
                // A locked field has no delete button, so the card can never remove it.
                if (!field.locked) {
                    IconButton(onClick = onDelete, modifier = Modifier.size(30.dp)) {
                        Icon(Icons.Default.Delete, null, tint = DraletraColors.muted)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A type with no entry in TYPE_LABELS is shown by its raw type string.
                Text(
                    TYPE_LABELS[field.type] ?: field.type, Modifier.weight(1f),
                    color = DraletraColors.muted, fontSize = 12.sp,
                )
                // Locked fields show fixed text instead of the checkboxes, so their enabled and
                // required flags cannot be changed from this card.
                if (field.locked) {
                    Text("завжди обов'язкове", color = DraletraColors.muted, fontSize = 12.sp)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("показувати", color = DraletraColors.textSecondary, fontSize = 12.sp)
                        Checkbox(field.enabled, { onChange(field.copy(enabled = it)) })
                        Text("обов'язкове", color = DraletraColors.textSecondary, fontSize = 12.sp)
                        Checkbox(field.required, { onChange(field.copy(required = it)) })
                    }
                }
            }
            // The options line is omitted when the list is empty.
            if (field.options.isNotEmpty()) {
                Text(
                    "Варіанти: " + field.options.joinToString(", "),
                    color = DraletraColors.muted, fontSize = 12.sp,
                )
            }
        }
    }
}