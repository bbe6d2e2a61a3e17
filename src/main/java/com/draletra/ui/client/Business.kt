/*
 * Immutable business listing; emoji, rating, count and status ("normal") default when omitted.
 */
package com.draletra.ui.client

data class Business(val slug: String, val name: String, val address: String, val avatarUrl: String, val avatarEmoji: String = "", val rating: Double = 0.0, val ratingCount: Int = 0, val status: String = "normal")
