package com.draletra.ui.clients

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draletra.ui.theme.DraletraColors

/** Невеликий індикатор завантаження в рядку форми. */
@Composable
fun DraletraInlineLoading(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier.size(20.dp), color = DraletraColors.green, strokeWidth = 2.dp)
}
