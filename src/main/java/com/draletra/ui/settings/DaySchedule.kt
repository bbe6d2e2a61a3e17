package com.draletra.ui.settings

/** Per-day working hours. */
data class DaySchedule(var open: Boolean, var start: String, var end: String)
