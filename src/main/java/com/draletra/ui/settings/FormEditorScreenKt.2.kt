package com.draletra.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.draletra.data.api.DraletraApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// State accessors for the form editor screen's form fields, presets and editor inputs,
// together with the save routine that serialises the form and the helper that derives
// unique field ids.

// ── State accessors ────────────────────────────────────────────────────────

private fun getFields(s: MutableState<List<FormField>>): List<FormField> = s.value
private fun setFields(s: MutableState<List<FormField>>, v: List<FormField>) { s.value = v }

private fun setPresets(s: MutableState<List<ServicePreset>>, v: List<ServicePreset>) { s.value = v }
private fun getPresets(s: MutableState<List<ServicePreset>>): List<ServicePreset> = s.value

private fun getSlotMinutes(s: MutableIntState): Int = s.intValue
private fun setSlotMinutes(s: MutableIntState, v: Int) { s.intValue = v }

private fun getNewServiceName(s: MutableState<String>): String = s.value
private fun setNewServiceName(s: MutableState<String>, v: String) { s.value = v }
private fun getNewServiceMinutes(s: MutableIntState): Int = s.intValue
private fun setNewServiceMinutes(s: MutableIntState, v: Int) { s.intValue = v }

private fun getLoading(s: MutableState<Boolean>): Boolean = s.value
private fun setLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getSaving(s: MutableState<Boolean>): Boolean = s.value
private fun setSaving(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getSaveMsg(s: MutableState<String?>): String? = s.value
private fun setSaveMsg(s: MutableState<String?>, v: String?) { s.value = v }
private fun getError(s: MutableState<String?>): String? = s.value
private fun setError(s: MutableState<String?>, v: String?) { s.value = v }

private fun getNewLabel(s: MutableState<String>): String = s.value
private fun setNewLabel(s: MutableState<String>, v: String) { s.value = v }
private fun getNewType(s: MutableState<String>): String = s.value
private fun setNewType(s: MutableState<String>, v: String) { s.value = v }
private fun getNewRequired(s: MutableState<Boolean>): Boolean = s.value
private fun setNewRequired(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getNewOptions(s: MutableState<String>): String = s.value
private fun setNewOptions(s: MutableState<String>, v: String) { s.value = v }
private fun getNewIcon(s: MutableState<String>): String = s.value
private fun setNewIcon(s: MutableState<String>, v: String) { s.value = v }
private fun getShowNewEmojiPicker(s: MutableState<Boolean>): Boolean = s.value
private fun setShowNewEmojiPicker(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun getProAllowed(s: MutableState<Boolean>): Boolean = s.value
private fun setProAllowed(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// ── Save function ──────────────────────────────────────────────────────────

private fun saveForm(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DraletraApi,
    fields: MutableState<List<FormField>>,
    presets: MutableState<List<ServicePreset>>,
    saveMsg: MutableState<String?>
) {
    // Saving is flagged and the old error cleared before the coroutine starts, so the UI reflects
    // the save at once.
    setSaving(saving, true)
    setError(error, null)
    scope.launch {
        try {
            val fieldsJson = JSONArray()
            // A blank label is sent as the field's id, so the label is never empty.
            getFields(fields).forEach { f ->
                val o = JSONObject()
                    .put("id", f.id)
                    .put("label", f.label.ifBlank { f.id })
                    .put("type", f.type)
                    .put("enabled", f.enabled)
                    .put("required", f.required)
                    .put("placeholder", f.placeholder)
                    .put("icon", f.icon)
                // The "options" key is left out entirely when a field has no options.
                if (f.options.isNotEmpty()) {
                    val opts = JSONArray()
                    f.options.forEach { opts.put(it) }
                    o.put("options", opts)
                }
                fieldsJson.put(o)
            }

            val presetsJson = JSONArray()
            getPresets(presets).forEach { p ->
                presetsJson.put(JSONObject().put("name", p.name).put("minutes", p.minutes))
            }

            val body = JSONObject()
                .put("form_fields", fieldsJson)
                .put("service_presets", presetsJson)

            api.saveSettings(body)
            setSaveMsg(saveMsg, "Збережено ✓")
        } catch (e: Exception) {
            // This fallback text is used when the exception carries no message.
            setError(error, e.message ?: "Помилка збереження")
        }
        // This runs after both success and failure, so the saving flag is always reset.
        setSaving(saving, false)
    }
}

// ── Utility ────────────────────────────────────────────────────────────────

private fun makeId(fields: MutableState<List<FormField>>, label: String): String {
    // Non-alphanumeric characters become underscores, edge underscores are trimmed, and the slug
    // is capped at 20 characters. For example, "Phone number!" gives "c_phone_number". A label
    // with no Latin letters or digits leaves the slug blank, so up to 8 hex digits of the label's
    // hash stand in. The "c_" prefix is always kept.
    val base = "c_" + label.lowercase()
        .map { if (it in 'a'..'z' || it in '0'..'9') it else '_' }
        .joinToString("").trim('_').take(20)
        .ifBlank { Integer.toHexString(label.hashCode()).take(8) }
    var candidate = base
    var n = 2
    // On a clash, numbered suffixes are tried from 2 upward. For example, "c_phone_number_2", then
    // "_3", until no existing field id matches.
    while (getFields(fields).any { it.id == candidate }) { candidate = "${base}_$n"; n++ }
    return candidate
}
