package com.draletra.ui.clients

/**
 * Private, so visible only inside this file; label holds the display text.
 */
private enum class SortMode(val label: String) {
    RECENT("Нещодавні"),
    NAME("А-Я"),
    COUNT("За записами"),
}
