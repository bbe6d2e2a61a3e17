/*
 * Loads custom booking-form field definitions from the API info JSON and renders one outlined text
 * field per definition. fetchCustomFormFields filters the form_fields array into FormFieldDef
 * values. CustomFormFieldInputs reads each field's text from a map keyed by field id and reports
 * edits through a callback, so the caller owns the state and must pass updated values back in.
 */
package com.draletra.ui.specialist.plan

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draletra.data.api.DraletraApi

/** Загружает пользовательские поля формы заявки из /info. Ошибки/пусто → пустой список. */
suspend fun fetchCustomFormFields(api: DraletraApi): List<FormFieldDef> {
    // Any exception, such as a non-object entry failing getJSONObject, drops every field, not just
    // the bad one.
    return try {
        val info = api.info()
        val arr = info.optJSONArray("form_fields") ?: return emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A missing builtin key counts as false and a missing enabled key as true, so an
                // entry with only an id is kept.
                if (o.optBoolean("builtin", false)) continue
                if (!o.optBoolean("enabled", true)) continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                // A missing label falls back to the id, so {"id":"pet"} yields label "pet", no
                // icon and type "text".
                add(FormFieldDef(id, o.optString("label", id), o.optString("icon", ""), o.optString("type", "text")))
            }
        }
    } catch (_: Exception) { emptyList() }
}

/** Поля ввода пользовательских booking-полей; значения хранятся в [values] под ключом id поля. */
@Composable
fun CustomFormFieldInputs(
    fields: List<FormFieldDef>,
    values: Map<String, String>,
    onValueChange: (String, String) -> Unit,
) {
    for (f in fields) {
        val label = (if (f.icon.isNotBlank()) "${f.icon} " else "") + f.label
        // Longer input is cut by take, so pasting 1200 characters into a textarea stores only the
        // first 1000.
        val maxLen = if (f.type == "textarea") 1000 else 300
        OutlinedTextField(
            value = values[f.id] ?: "",
            onValueChange = { onValueChange(f.id, it.take(maxLen)) },
            label = { Text(label) },
            singleLine = f.type != "textarea",
            maxLines = if (f.type == "textarea") 4 else 1,
            textStyle = TextStyle(fontSize = 15.sp),
            keyboardOptions = when (f.type) {
                "email" -> KeyboardOptions(keyboardType = KeyboardType.Email)
                "tel" -> KeyboardOptions(keyboardType = KeyboardType.Phone)
                else -> KeyboardOptions.Default
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
    }
}
