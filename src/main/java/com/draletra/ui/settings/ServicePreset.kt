/*
 * Immutable pair of a name and an Int minutes count; data-class equality compares both.
 */
package com.draletra.ui.settings

data class ServicePreset(val name: String, val minutes: Int)
