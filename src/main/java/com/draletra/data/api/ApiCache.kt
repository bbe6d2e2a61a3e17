package com.draletra.data.api

import android.content.Context
import java.io.File

/**
 * Tiny on-disk response cache. One JSON file per key (named after the key's
 * hash) in the app's files dir; plain files, no DB.
 */
object ApiCache {

    @Volatile private var dir: File? = null

    fun init(context: Context) {
        // Once set, dir never changes. The second check inside the lock stops two racing callers
        // from both creating it.
        if (dir != null) return
        synchronized(this) {
            if (dir == null) {
                dir = File(context.applicationContext.filesDir, "api-cache").also { it.mkdirs() }
            }
        }
    }

    private fun fileFor(key: String): File? {
        val d = dir ?: return null
        // hashCode can be negative, so '-' becomes 'n': hash -42 gives "c_n42.json". Distinct keys
        // with equal hashes share one file.
        val name = "c_" + key.hashCode().toString().replace('-', 'n') + ".json"
        return File(d, name)
    }

    /** The cached response body for [key], or null if never cached / cache empty. */
    fun read(key: String): String? = try {
        fileFor(key)?.takeIf { it.isFile }?.readText()
    } catch (_: Exception) { null }

    fun write(key: String, body: String) {
        try {
            fileFor(key)?.writeText(body)
        } catch (_: Exception) { /* cache is best-effort */ }
    }

    /** Wipes every cached response. */
    fun clear() {
        try {
            dir?.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) { }
    }
}
