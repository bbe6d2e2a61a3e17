/*
 * Sends this device's Firebase messaging token to the server for one of two sessions: an
 * AuthStorage login through DraletraApi, or a stored ClientStorage client id through ClientApi.
 * Each method first reads the stored session and returns at once if there is none. It then asks
 * Firebase for the current token and, on success with a non-blank token, launches the network call
 * on the shared IO scope. Every call swallows its exceptions, so callers get no result or error
 * back.
 */
package com.draletra.notifications

import android.content.Context
import com.draletra.data.api.DraletraApi
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object FcmRegistrar {

    /**
     * Shared by all four methods; the SupervisorJob keeps one failed child from cancelling the
     * scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun register(context: Context) {
        val auth = AuthStorage.get(context.applicationContext)
        // Without a login, Firebase is never asked for the token.
        if (!auth.isLoggedIn) return
        // Built before the token fetch, so it holds the session values read at call time, not at
        // callback time.
        val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNullOrBlank()) return@addOnSuccessListener
            // Failures are ignored; the token is sent again on the next registration.
            scope.launch { try { api.registerFcmToken(token) } catch (_: Exception) { } }
        }
    }

    /** Client app (logged-in customer) — register his FCM token under his own client id. */
    fun registerClient(context: Context) {
        val store = ClientStorage.get(context.applicationContext)
        val cid = store.clientId ?: return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNullOrBlank()) return@addOnSuccessListener
            scope.launch {
                try {
                    // Created inside the try, so an exception from construction is swallowed along
                    // with request failures.
                    val api = ClientApi(baseUrl = ClientStorage.BASE_URL, clientId = cid)
                    api.registerFcmToken(token)
                } catch (_: Exception) {
                }
            }
        }
    }

    fun unregisterClient(context: Context) {
        val store = ClientStorage.get(context.applicationContext)
        val cid = store.clientId ?: return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNullOrBlank()) return@addOnSuccessListener
            scope.launch {
                try {
                    val api = ClientApi(baseUrl = ClientStorage.BASE_URL, clientId = cid)
                    // An empty token clears the registration on the server.
                    api.registerFcmToken("")
                } catch (_: Exception) {
                }
            }
        }
    }

    fun unregister(context: Context) {
        val auth = AuthStorage.get(context.applicationContext)
        if (!auth.isLoggedIn) return
        val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNullOrBlank()) return@addOnSuccessListener
            // Unlike unregisterClient, this passes the actual token rather than an empty one.
            scope.launch { try { api.deleteFcmToken(token) } catch (_: Exception) { } }
        }
    }
}
