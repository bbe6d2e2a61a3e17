package com.draletra.ui.theme

/** Emoji stand-ins for a business without a logo. */
object DraletraEmoji {
    private val BUSINESS = listOf("💇", "💅", "💄", "💆", "✂️", "🧖", "💎", "🎨", "📷", "🏋️", "🧘", "🔧")

    /** The same slug always gets the same emoji. */
    fun ofSlug(slug: String): String = BUSINESS[Math.floorMod(slug.hashCode(), BUSINESS.size)]
}
