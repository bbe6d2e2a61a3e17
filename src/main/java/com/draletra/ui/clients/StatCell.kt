package com.draletra.ui.clients

import androidx.compose.ui.graphics.Color

// Мини-карточка статистики.
internal data class StatCell(val label: String, val value: Int, val color: Color)
