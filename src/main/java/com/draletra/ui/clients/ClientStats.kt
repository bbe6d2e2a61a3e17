/*
 * Groups a client's booking counts and rating, with every field defaulting to zero.
 */
package com.draletra.ui.clients

data class ClientStats(
    val total: Int = 0,
    val upcoming: Int = 0,
    val noShows: Int = 0,
    val cancellations: Int = 0,
    val rating: Double = 0.0,
    val ratingCount: Int = 0,
)
