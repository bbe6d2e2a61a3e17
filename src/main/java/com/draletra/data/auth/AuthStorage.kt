/*
 * Keeps the owner session (base URL, slug, token, business name, avatar fields and the last
 * notification check time) in a SharedPreferences file that get() opens once per process.
 * createPrefs tries the encrypted store first; if opening it throws, the plaintext legacy file is
 * used instead, otherwise migrateLegacy copies the old session into the encrypted store and
 * empties the legacy file. Every setter uses apply(), so a value is readable at once while the
 * disk write happens asynchronously. saveOwnerSession fills the session from a server JSON reply.
 */
package com.draletra.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Sessione di accesso. Su `EncryptedSharedPreferences` (chiavi AES256-SIV,
 * valori AES256-GCM, master key nel keystore Android) invece del file
 * `draletra_auth` in chiaro.
 */
class AuthStorage private constructor(private val prefs: SharedPreferences) {

    /** URL base del gestionale. */
    var baseUrl: String?
        get() = prefs.getString(KEY_BASE_URL, null)
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    /**
     * Null until a session is saved; one of the three values isLoggedIn requires.
     */
    var slug: String?
        get() = prefs.getString(KEY_SLUG, null)
        set(value) = prefs.edit().putString(KEY_SLUG, value).apply()

    /**
     * Null until saveOwnerSession stores it; a blank value makes isLoggedIn false.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /**
     * Stored as null by saveOwnerSession when the server sends a blank or missing name.
     */
    var businessName: String?
        get() = prefs.getString(KEY_BUSINESS_NAME, null)
        set(value) = prefs.edit().putString(KEY_BUSINESS_NAME, value).apply()

    /** URL dell'avatar del gestionale; "" = nessuno. */
    var avatarUrl: String
        get() = prefs.getString(KEY_AVATAR_URL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AVATAR_URL, value).apply()

    /** Emoji dell'avatar del gestionale; "" = nessuna. */
    var avatarEmoji: String
        get() = prefs.getString(KEY_AVATAR_EMOJI, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AVATAR_EMOJI, value).apply()

    /** Marker dell'ultimo aggiornamento di foto/emoji. */
    var avatarVersion: Long
        get() = prefs.getLong(KEY_AVATAR_VERSION, 0L)
        set(value) = prefs.edit().putLong(KEY_AVATAR_VERSION, value).apply()

    /** Timestamp (epoch ms) dell'ultimo controllo notifiche. */
    var lastNotificationCheckMs: Long
        get() = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_CHECK_MS, value).apply()

    /** True se c'è una sessione completa (baseUrl + slug + token). */
    val isLoggedIn: Boolean
        get() = !baseUrl.isNullOrBlank() && !slug.isNullOrBlank() && !token.isNullOrBlank()

    /**
     * Removes every key this class defines, so isLoggedIn turns false and the avatar getters fall
     * back to "" and 0; the prefs file itself stays.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_BUSINESS_NAME)
            .remove(KEY_LAST_CHECK_MS)
            .remove(KEY_BASE_URL)
            .remove(KEY_SLUG)
            .remove(KEY_AVATAR_URL)
            .remove(KEY_AVATAR_EMOJI)
            .remove(KEY_AVATAR_VERSION)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "draletra_auth"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_SLUG = "slug"
        private const val KEY_TOKEN = "token"
        private const val KEY_BUSINESS_NAME = "business_name"
        private const val KEY_LAST_CHECK_MS = "last_check_ms"
        private const val KEY_AVATAR_URL = "avatar_url"
        private const val KEY_AVATAR_EMOJI = "avatar_emoji"
        private const val KEY_AVATAR_VERSION = "avatar_ver"

        /**
         * Volatile so a thread outside the lock sees a fully built instance.
         */
        @Volatile private var instance: AuthStorage? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second check
         * inside synchronized stops two threads from each building an AuthStorage.
         */
        fun get(context: Context): AuthStorage =
            instance ?: synchronized(this) {
                instance ?: run {
                    // The local name shadows the companion field, hence the qualified
                    // AuthStorage.instance on the next line.
                    val instance = AuthStorage(createPrefs(context.applicationContext))
                    AuthStorage.instance = instance
                    instance
                }
            }

        /**
         * Apre il file cifrato creando la master key nel keystore. Se fallisce
         * si cade sul vecchio file in chiaro; altrimenti si migra il contenuto
         * legacy dentro il file cifrato e lo si cancella.
         */
        private fun createPrefs(context: Context): SharedPreferences {
            // Building the master key and opening the encrypted file share one try, so a failure
            // in either lands in the fallback.
            val encrypted = try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME + "_enc",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Fallback skips migration entirely: the process keeps reading and writing the
                // plaintext file for as long as this instance lives.
                return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
            migrateLegacy(context, encrypted)
            return encrypted
        }

        private fun migrateLegacy(context: Context, encrypted: SharedPreferences) {
            val legacy = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Nothing to migrate when neither token nor base URL exists, e.g. a fresh install or a
            // legacy file already cleared by an earlier run.
            if (!legacy.contains(KEY_TOKEN) && !legacy.contains(KEY_BASE_URL)) return
            encrypted.edit().apply {
                // Only base URL, slug, token, business name and last check time are copied; avatar
                // keys are not carried over.
                legacy.getString(KEY_BASE_URL, null)?.let { putString(KEY_BASE_URL, it) }
                legacy.getString(KEY_SLUG, null)?.let { putString(KEY_SLUG, it) }
                legacy.getString(KEY_TOKEN, null)?.let { putString(KEY_TOKEN, it) }
                legacy.getString(KEY_BUSINESS_NAME, null)?.let { putString(KEY_BUSINESS_NAME, it) }
                // Written unconditionally, so a legacy file without a check time yields 0 in the
                // encrypted store.
                putLong(KEY_LAST_CHECK_MS, legacy.getLong(KEY_LAST_CHECK_MS, 0L))
            }.apply()
            // Emptied only after the copy is queued, so the same data is not migrated again on the
            // next start.
            legacy.edit().clear().apply()
        }
    }
}

/** Зберігає token/slug власника; false, якщо сервер їх не повернув. */
internal fun saveOwnerSession(auth: AuthStorage, r: org.json.JSONObject): Boolean {
    // optString yields "" for a missing key, so an absent token or slug fails the blank check
    // below.
    val token = r.optString("token"); val slug = r.optString("slug")
    if (token.isBlank() || slug.isBlank()) return false
    // The owner session always points at the fixed host from ClientStorage, not at a URL from the
    // reply.
    auth.baseUrl = ClientStorage.BASE_URL
    auth.slug = slug
    auth.token = token
    auth.businessName = r.optString("business_name", "").ifBlank { null }
    // Marks the login moment as the last notification check.
    auth.lastNotificationCheckMs = System.currentTimeMillis()
    return true
}
