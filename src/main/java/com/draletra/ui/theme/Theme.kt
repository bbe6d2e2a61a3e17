/*
 * Builds the app's Material 3 theme and a bottom navigation bar from the fixed DraletraColors
 * palette. DraletraTheme applies a fixed light color scheme and paints the status bar strip, both
 * through the activity window and with an overlay drawn above the content. DraletraNavBar lays its
 * items out in one row, and each DraletraNavItem claims an equal share of that row. The item
 * overload that takes an ImageVector wraps it in an Icon and passes it to the slot overload, which
 * draws the pill, icon and label.
 */
package com.draletra.ui.theme

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Maps palette entries onto Material roles; surfaceVariant reuses the background color, and both
 * on-colors for buttons use textOnButton.
 */
private val LightColors = lightColorScheme(
    primary = DraletraColors.green,
    onPrimary = DraletraColors.textOnButton,
    secondary = DraletraColors.red,
    onSecondary = DraletraColors.textOnButton,
    background = DraletraColors.background,
    onBackground = DraletraColors.textPrimary,
    surface = DraletraColors.surface,
    onSurface = DraletraColors.textPrimary,
    surfaceVariant = DraletraColors.background,
    onSurfaceVariant = DraletraColors.textSecondary,
    outline = DraletraColors.muted,
)

@Composable
fun DraletraNavBar(content: @Composable RowScope.() -> Unit) {
    // The background comes before the inset padding, so the surface color also fills the area
    // behind the system navigation bar while the items sit above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DraletraColors.surface)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // Top divider line
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(DraletraColors.divider)
        )
        // The row has a fixed height of 68dp, and each item fills that height, so the whole row is
        // the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * The tint is always navIcon whatever the selection state; only the pill and label color show
 * selection.
 */
@Composable
fun RowScope.DraletraNavItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
) = DraletraNavItem(selected, onClick, label) { sz ->
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(sz),
        tint = DraletraColors.navIcon,
    )
}

/**
 * Every item has weight 1, so the width is split evenly, e.g. four items take 25% each.
 * [modifier] applies inside the tap area; [icon] gets the icon size.
 */
@Composable
fun RowScope.DraletraNavItem(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Dp) -> Unit,
) {
    // Remembered so the same source survives recomposition; with indication set to null the tap
    // shows no ripple.
    val source = remember { MutableInteractionSource() }
    // The weight modifier needs RowScope, so items can only be placed in a Row such as the one in
    // DraletraNavBar.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        // The pill background and its 14dp by 6dp padding wrap only the icon and label, not the
        // whole weighted cell.
        Column(
            modifier = Modifier
                .background(if (selected) DraletraColors.navPill else Color.Transparent, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The ImageVector overload uses this 24dp value as its Icon size.
            icon(24.dp)
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = label,
                color = if (selected) DraletraColors.textPrimary else DraletraColors.textSecondary,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
fun DraletraTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Edit mode is true in layout previews, so the window setup is skipped and only the composable
    // tree renders.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the window settings are reapplied
        // each time.
        SideEffect {
            // Casts the view's context to Activity to reach its window.
            val window = (view.context as Activity).window
            window.statusBarColor = DraletraColors.textPrimary.toArgb()
            // False asks the system to draw light-colored status bar icons over the textPrimary
            // bar.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }
    MaterialTheme(
        colorScheme = LightColors,
        content = {
            Box(modifier = Modifier.fillMaxSize()) {
                // Children of a Box draw in order, so the strip below is drawn over any content
                // under the status bar inset.
                content()
                // Paint behind the status bar system area
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .windowInsetsTopHeight(WindowInsets.statusBars)
                        .background(DraletraColors.textPrimary)
                )
            }
        },
    )
}
