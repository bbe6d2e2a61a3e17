/*
 * Shows a time as a tappable label and edits it through the platform TimePickerDialog. It keeps no
 * state of its own: it shows the value passed in, or a placeholder when blank, and hands each
 * picked time to onChange, which must store it for the label to change.
 */
package com.draletra.ui.settings

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/** Time as "HH:mm"; a tap opens the 24-hour picker and [onChange] gets the new "HH:mm". */
@Composable
fun TimeField(value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    Text(
        value.ifBlank { "--:--" },
        color = DraletraColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(DraletraRadius.sm)
            .background(DraletraColors.background)
            .clickable {
                // Parts that fail to parse fall back to 12 hours and 0 minutes, so "" opens at
                // 12:00 and "7:5" opens at 07:05.
                val h = value.substringBefore(':').toIntOrNull() ?: 12
                val m = value.substringAfter(':', "").toIntOrNull() ?: 0
                // %02d pads both parts, so picking 9:05 reports "09:05", always five characters.
                TimePickerDialog(context, { _, hh, mm -> onChange("%02d:%02d".format(hh, mm)) }, h, m, true).show()
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
