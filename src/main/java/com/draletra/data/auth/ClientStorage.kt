/*
 * Holds the client-side profile (active mode, client id, name, phone, birthday, avatar, review
 * prompts) in its own draletra_client prefs file, with one instance per process from get(). An
 * unset mode reads as business, and clear resets mode to business instead of removing it. BASE_URL
 * is read once from the draletra.server system property with a fixed fallback host, and
 * AuthStorage's saveOwnerSession uses it as the owner base URL too.
 */
package com.draletra.data.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * Sessione lato cliente. Due modalità: utente del gestionale (business) o
 * cliente (host fisso, store draletra_client separato).
 */
class ClientStorage private constructor(private val prefs: SharedPreferences) {

    /** "business" o "client": quale ruolo è attivo. */
    var mode: String
        get() = prefs.getString("mode", MODE_BUSINESS) ?: MODE_BUSINESS
        set(value) = prefs.edit().putString("mode", value).apply()

    /**
     * Null until set; the other profile strings read as "" when absent.
     */
    var clientId: String?
        get() = prefs.getString("client_id", null)
        set(value) = prefs.edit().putString("client_id", value).apply()

    var name: String
        get() = prefs.getString("name", "") ?: ""
        set(value) = prefs.edit().putString("name", value).apply()

    var phone: String
        get() = prefs.getString("phone", "") ?: ""
        set(value) = prefs.edit().putString("phone", value).apply()

    var birthday: String
        get() = prefs.getString("birthday", "") ?: ""
        set(value) = prefs.edit().putString("birthday", value).apply()

    var avatar: String
        get() = prefs.getString("avatar", "") ?: ""
        set(value) = prefs.edit().putString("avatar", value).apply()

    /** URL diretto della foto profilo. */
    var avatarUrl: String
        get() = prefs.getString("avatar_url", "") ?: ""
        set(value) = prefs.edit().putString("avatar_url", value).apply()

    /** Chiavi già proposte per la recensione. */
    var reviewPrompted: Set<String>
        get() = prefs.getStringSet("review_prompted", emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet("review_prompted", value).apply()

    /**
     * Builds a new set with plus and writes it back rather than changing the set returned by
     * getStringSet; adding a key already present leaves the stored set unchanged.
     */
    fun markReviewPrompted(key: String) {
        reviewPrompted = reviewPrompted + key
    }

    /**
     * Leaves mode explicitly set to business, so the getter's default and the stored value agree
     * after logout.
     */
    fun clear() {
        prefs.edit().remove("client_id").remove("name").remove("phone")
            .remove("birthday").remove("avatar").remove("avatar_url")
            .remove("review_prompted")
            .putString("mode", MODE_BUSINESS)
            .apply()
    }

    companion object {
        const val MODE_BUSINESS = "business"
        const val MODE_CLIENT = "client"

        /** Host fisso (stesso per ogni business); -Ddraletra.server=URL lo sostituisce. */
        val BASE_URL: String = System.getProperty("draletra.server") ?: "https://booking-service.example"

        @Volatile private var instance: ClientStorage? = null

        /**
         * Same double-checked locking as AuthStorage; applicationContext keeps the singleton from
         * holding an Activity.
         */
        fun get(context: Context): ClientStorage =
            instance ?: synchronized(this) {
                instance ?: ClientStorage(
                    context.applicationContext.getSharedPreferences("draletra_client", Context.MODE_PRIVATE)
                ).also { instance = it }
            }
    }
}
