/*
 * Changes the client's password inline by one of two routes: confirming with the current password
 * through the caller's onChangeWithOld callback, or, when that is forgotten, starting a Telegram
 * verification, opening the returned link and polling the server until it reports verified, then
 * finishing the change. The remembered state values are shared between both buttons and the
 * polling effect. The Telegram button sets tgToken, which restarts the LaunchedEffect keyed on it.
 * busy disables both buttons while a request or a wait is running. PwField supplies the masked
 * inputs with a show/hide toggle.
 */
package com.draletra.ui.account

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import com.draletra.ui.theme.DraletraColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Anchored at both ends, so only "+380" followed by exactly nine digits passes: "+380501234567"
 * matches, while "380501234567" or a number with spaces does not; only the Telegram route checks
 * it.
 */
internal val PHONE_RE = Regex("^\\+380\\d{9}$")

/**
 * Зміна пароля: новий пароль із підтвердженням поточним або через
 * Telegram-підтвердження (коли поточний забуто).
 */
@Composable
fun ColumnScope.ChangePasswordInline(
    phone: String,
    clientId: String?,
    onChangeWithOld: suspend (old: String, new: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition and passed to every DraletraApi call below.
    val base = com.draletra.data.auth.ClientStorage.BASE_URL

    var newPw by remember { mutableStateOf("") }
    var oldPw by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    // Key of the polling effect; setting it to a non-null token starts a poll loop, and setting it
    // back to null ends the effect at once.
    var tgToken by remember { mutableStateOf<String?>(null) }
    var tgWaiting by remember { mutableStateOf(false) }

    // Polling після кліку TG-посилання (2.5 с, до expired/verified).
    LaunchedEffect(tgToken) {
        // The Telegram coroutine sets tgWaiting to true right after tgToken, with no suspension
        // between them, so the loop condition already holds when the restarted effect first runs.
        val t = tgToken ?: return@LaunchedEffect
        while (tgWaiting) {
            // The wait comes before each check, so the first poll happens 2.5 s after the token
            // arrives.
            delay(2500)
            try {
                val r = DraletraApi.clientVerifyCheck(base, t)
                // Any other status, such as a still-pending one, falls through and the loop polls
                // again.
                when (r.optString("status")) {
                    "verified" -> {
                        try {
                            // Sends the newPw value current at the time of verification; that
                            // field is disabled while busy, so it still holds what the user
                            // entered before starting.
                            DraletraApi.clientVerifyFinish(base, t, newPw, clientId)
                            tgWaiting = false; busy = false
                            newPw = ""; oldPw = ""; error = null; done = true
                        } catch (ex: Exception) {
                            error = ex.message ?: "Помилка"
                            tgWaiting = false; busy = false
                        }
                        // Leaves the effect after either success or failure, so a failed finish is
                        // not retried by polling.
                        return@LaunchedEffect
                    }
                    "expired", "not_found" -> {
                        error = "Підтвердження прострочене"
                        // Clearing the token makes the effect restart with null and return
                        // immediately.
                        tgWaiting = false; busy = false; tgToken = null
                        return@LaunchedEffect
                    }
                }
            } catch (_: Exception) { /* продовжуємо polling */ }
        }
    }

    // Editing either field hides an earlier success message.
    PwField(newPw, "Новий пароль (мін. 6)", enabled = !busy) { newPw = it; done = false }
    Spacer(Modifier.height(10.dp))
    Text("Підтвердьте поточним паролем:", color = DraletraColors.muted, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    // Also locked during the Telegram wait, because that route never sends the current password.
    PwField(oldPw, "Поточний пароль", enabled = !busy && !tgWaiting) { oldPw = it; done = false }

    error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
    if (done) {
        Spacer(Modifier.height(8.dp))
        Text("Пароль змінено ✓", color = DraletraColors.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    if (tgWaiting) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("Очікуємо підтвердження в Telegram…", color = DraletraColors.muted, fontSize = 13.sp)
        }
    }

    Spacer(Modifier.height(12.dp))
    Button(
        onClick = {
            when {
                // Checks run in order and only the first failure is shown; for example, "abc" with
                // an empty current password reports only the length rule.
                newPw.length < 6 -> error = "Новий пароль мінімум 6 символів"
                oldPw.isBlank() -> error = "Введіть поточний пароль"
                else -> {
                    error = null; busy = true
                    scope.launch {
                        try {
                            // Any exception thrown by the callback lands in one of the catches
                            // below, which always clear busy so the form unlocks.
                            onChangeWithOld(oldPw, newPw)
                            busy = false
                            newPw = ""; oldPw = ""; error = null; done = true
                        } catch (e: ApiException) {
                            busy = false
                            // A 403 from the callback is read as a wrong current password; other
                            // API errors show their own message.
                            error = if (e.httpCode == 403) "Невірний поточний пароль"
                            else (e.message ?: "Помилка")
                        } catch (e: Exception) {
                            busy = false
                            error = e.message ?: "Помилка"
                        }
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text("Зберегти пароль") }

    Spacer(Modifier.height(10.dp))
    Text("Не пам'ятаєте поточний пароль?", color = DraletraColors.muted, fontSize = 12.sp)
    TextButton(
        onClick = {
            when {
                // The same length rule applies here because the verified finish step sends newPw.
                newPw.length < 6 -> error = "Новий пароль мінімум 6 символів"
                !PHONE_RE.matches(phone) -> error = "У профілі немає номера для Telegram"
                else -> {
                    error = null; busy = true
                    scope.launch {
                        try {
                            val r = DraletraApi.clientVerifyStart(base, phone)
                            // A blank verify_token is treated the same as a missing one.
                            tgToken = r.optString("verify_token").takeIf { it.isNotBlank() }
                            // Without a token nothing can be polled: unlock instead of waiting.
                            if (tgToken == null) { error = "Сервер не повернув токен"; busy = false; return@launch }
                            tgWaiting = true
                            val url = r.optString("verify_url")
                            // Without a link the wait still begins and polling runs; the user
                            // confirms by other means.
                            if (url.isNotBlank()) {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        } catch (e: Exception) {
                            error = e.message ?: "Помилка"; busy = false
                        }
                    }
                }
            }
        },
        enabled = !busy,
    ) { Text("Підтвердити в Telegram") }
}

@Composable
internal fun PwField(value: String, label: String, enabled: Boolean, onChange: (String) -> Unit) {
    // Remembered separately for each field, so revealing one password leaves the other masked.
    var show by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        enabled = enabled, label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { show = !show }) {
                // The icon shows the action a tap performs: the crossed eye while the text is
                // visible, the open eye while it is masked.
                Icon(if (show) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (show) "Сховати пароль" else "Показати пароль",
                    tint = DraletraColors.muted)
            }
        },
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
