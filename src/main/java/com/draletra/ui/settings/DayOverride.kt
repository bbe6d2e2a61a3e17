/*
 * Immutable record of a date string, a closed flag and start and end strings; data-class equality
 * compares all four.
 */
package com.draletra.ui.settings

data class DayOverride(val date: String, val closed: Boolean, val start: String, val end: String)
