package com.draletra.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.draletra.ui.theme.DraletraColors

/** The thin "›" at the end of a tappable row. */
@Composable
fun IosChevron() {
    Text("›", color = DraletraColors.muted, fontSize = 22.sp)
}
