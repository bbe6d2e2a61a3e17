/*
 * Shows a text field for the bookings pause message, capped at 300 characters, and saves it to the
 * backend whenever the field is not focused.
 */
package com.draletra.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.draletra.data.api.DraletraApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Автосохранение сообщения, когда поле теряет фокус.
@Composable
internal fun PauseMessageField(
    scope: CoroutineScope,
    api: DraletraApi,
    pauseMsg: MutableState<String>
) {
    OutlinedTextField(
        value = pauseMsg.value,
        onValueChange = { pauseMsg.value = it.take(300) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .onFocusChanged { if (!it.isFocused) scope.launch {
                try {
                    // The value is read when the coroutine runs, and errors are ignored without
                    // retry.
                    api.saveSettings(JSONObject().put("pause_message", pauseMsg.value))
                } catch (e: Exception) {
                }
            } },
        label = { Text("Сообщение для клиентов") },
        placeholder = { Text("Причина паузы") },
        minLines = 2,
    )
}
