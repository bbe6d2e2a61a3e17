package com.draletra.ui.clients

/**
 * Internal, so the whole module sees it; label holds the display text.
 */
internal enum class SortMode(val label: String) {
    RECENT("Нещодавні"),
    NAME("А-Я"),
    COUNT("За записами"),
}
