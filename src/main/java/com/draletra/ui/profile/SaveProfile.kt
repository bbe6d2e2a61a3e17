/*
 * Sends the business name and address to the server and, only on success, mirrors the name into
 * auth and marks snap as saved. Any exception goes to errorState instead.
 */
package com.draletra.ui.profile

import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import org.json.JSONObject

internal suspend fun saveProfile(
    api: DraletraApi,
    auth: AuthStorage,
    snap: String,
    bizNameState: MutableState<String>,
    addressState: MutableState<String>,
    savedSnapshotState: MutableState<String>,
    saveMsgState: MutableState<String?>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        api.saveSettings(JSONObject().put("business_name", bizNameState.value).put("address", addressState.value))
        // A blank name is stored as null, so "  " becomes null.
        auth.businessName = bizNameState.value.ifBlank { null }
        savedSnapshotState.value = snap
        saveMsgState.value = "Збережено ✓"
    } catch (e: Exception) { errorState.value = e.message ?: "Помилка збереження" }
    // This runs on both paths, so savingState always ends false.
    savingState.value = false
}
