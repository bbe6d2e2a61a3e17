// Stand-in for androidx.emoji2:emoji2-bundled, which no registry here serves. The real class ships an
// emoji font; this one has none to load, so EmojiCompat reports a failed load and text keeps the
// system's emoji.
package androidx.emoji2.bundled

import android.content.Context
import androidx.emoji2.text.EmojiCompat

class BundledEmojiCompatConfig(context: Context) : EmojiCompat.Config(
    EmojiCompat.MetadataRepoLoader { callback ->
        callback.onFailed(IllegalStateException("no bundled emoji font"))
    }
)
