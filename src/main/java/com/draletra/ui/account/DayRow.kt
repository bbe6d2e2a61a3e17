/*
 * Keeps one day row's open flag and start/end integers as observable Compose state.
 */
package com.draletra.ui.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Runtime-стан одного рядка дня. */
internal class DayRow(
    val key: String,
    val label: String,
    open: Boolean,
    start: Int,
    end: Int,
) {
    /**
     * Constructor values only seed this state; later assignments recompose whatever reads them.
     */
    var open by mutableStateOf(open)
    var start by mutableIntStateOf(start)
    var end by mutableIntStateOf(end)
}
