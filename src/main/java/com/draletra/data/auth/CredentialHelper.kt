/*
 * Wraps the androidx Credential Manager to read and store one id/password pair. Both suspend
 * functions catch every exception, so callers get null or silently nothing instead of an error.
 */
package com.draletra.data.auth

import android.content.Context
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential

/**
 * Salva e ripropone il login tramite Credential Manager.
 */
object CredentialHelper {

    /** Carica la password salvata dall'utente (se esiste). */
    suspend fun loadPassword(context: Context): PasswordCredential? {
        // Any failure, including the user dismissing the picker or no saved credential, yields
        // null.
        return try {
            val manager = CredentialManager.create(context)
            val response = manager.getCredential(
                context = context,
                request = GetCredentialRequest(listOf(GetPasswordOption())),
            )
            // as? returns null when the chosen credential is not a password.
            response.credential as? PasswordCredential
        } catch (e: Exception) {
            null
        }
    }

    /** Salva/aggiorna la password. */
    suspend fun savePassword(
        context: Context,
        id: String,
        password: String,
    ) {
        // Blank input is skipped before the Credential Manager is created.
        if (id.isBlank() || password.isBlank()) return
        try {
            val manager = CredentialManager.create(context)
            val request = CreatePasswordRequest(id = id, password = password)
            manager.createCredential(context, request)
        } catch (e: Exception) {
            // Errori ignorati
        }
    }
}
