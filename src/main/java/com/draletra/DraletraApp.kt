package com.draletra

import android.app.Application
import androidx.emoji2.bundled.BundledEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import com.draletra.data.api.ApiCache

/**
 * Until onCreate runs ApiCache.init, ApiCache reads return null and writes are silently dropped.
 */
open class DraletraApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // On-disk GET cache.
        ApiCache.init(this)
        // EmojiCompat: bundled font, replacing every emoji so they render the same on every OS version.
        EmojiCompat.init(
            BundledEmojiCompatConfig(this).setReplaceAll(true)
        )
    }
}
