/*
 * Draws a two-segment pill that shows which profile mode is active and reports taps on the other
 * side to the caller. The `active` string is compared with "client" and "business", and each match
 * sets one segment's selected flag. ModeSegment turns that flag into a filled or transparent
 * background, white or secondary text, and a disabled or enabled click. The caller owns the state:
 * the highlight moves only when the caller passes a new `active` value. Any other value leaves
 * both segments unselected and both tappable.
 */
package com.draletra.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius

/**
 * Inline segmented toggle between the client and business profile modes.
 * The active side is filled with the mode's accent color; the inactive side
 * is transparent over the toggle's background. Tapping the inactive segment
 * switches mode.
 */
@Composable
fun ProfileModeToggle(
    active: String,                 // "client" | "business"
    onSwitchToBusiness: () -> Unit,
    onSwitchToClient: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier applies here, so it sizes the whole control, and the column centers
    // the hint text under the pill.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping before the background makes the gray fill follow the rounded shape; the 4 dp
        // padding plus 4 dp spacing leaves a gray rim around and between the two equal-weight
        // segments.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(DraletraRadius.lg)
                .background(DraletraColors.graySoft)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Client side — green accent
            ModeSegment(
                label = "Клієнт",
                icon = Icons.Default.Person,
                selected = active == "client",
                selectedColor = DraletraColors.green,
                onClick = { if (active != "client") onSwitchToClient() },
                modifier = Modifier.weight(1f)
            )
            // Business side — dark accent
            ModeSegment(
                label = "Спеціаліст",
                icon = Icons.Default.Business,
                selected = active == "business",
                selectedColor = Color(0xFF111111),
                onClick = { if (active != "business") onSwitchToBusiness() },
                modifier = Modifier.weight(1f)
            )
        }
        Text(
            "Натисніть, щоб перемкнути профіль",
            modifier = Modifier.padding(top = 6.dp),
            color = DraletraColors.muted,
            fontSize = 12.sp
        )
    }
}

/**
 * One half of the toggle; its click is disabled while selected, so tapping the active side does
 * nothing even without the caller's own guard.
 */
@Composable
private fun ModeSegment(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    selectedColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clipping before background and clickable keeps both the fill and the ripple inside the
    // rounded corners, and padding after clickable keeps the padded area tappable.
    Row(
        modifier = modifier
            .clip(DraletraRadius.lg)
            .background(if (selected) selectedColor else Color.Transparent)
            .clickable(enabled = !selected, onClick = onClick)
            .padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null content description, so the label next to it carries the meaning for
        // accessibility.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) Color.White else DraletraColors.textSecondary
        )
        Spacer(Modifier.width(8.dp))
        // Bold versus SemiBold gives a weight cue for the selected side in addition to the color
        // change.
        Text(
            label,
            color = if (selected) Color.White else DraletraColors.textSecondary,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
        )
    }
}
