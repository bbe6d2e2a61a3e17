package com.draletra.ui.clients

import java.util.Locale

// Formats a rating value for display with one decimal place.
fun fmtRating(rating: Double): String = String.format(Locale.US, "%.1f", rating)
