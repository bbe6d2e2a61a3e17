/*
 * Renders a collapsible account section with two data-export buttons and a two-step profile
 * deletion dialog, with all I/O done through callbacks the caller passes in. Each export button
 * opens the system "create document" picker, and the chosen URI is written with bytes from
 * exportData or exportClients on a coroutine from the composition scope. Deletion first calls
 * requestDeleteCode with the chosen scope. Once the user enters a six-digit code, it calls
 * confirmDelete with that code and scope, then onDeleted. Short-lived success text clears itself
 * after a delay, while export errors and dialog errors are kept in separate state, and
 * deleteErrText turns deletion failures into user-facing text.
 */
package com.draletra.ui.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draletra.ui.settings.SettingsSection
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.launch

/** Блок «Видалення профілю» (60 днів soft-delete). */
@Composable
fun DeleteProfileSection(
    title: String,
    scopes: List<DeleteScope>,
    exportFilename: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    exportData: suspend () -> ByteArray,
    requestDeleteCode: suspend (String) -> Unit,
    /** (code, scope) */
    confirmDelete: suspend (String, String) -> Unit,
    /** Викликається після видалення. */
    onDeleted: () -> Unit,
    /** Необов'язкова кнопка вигрузки клієнтів (Excel). */
    exportClients: (suspend () -> ByteArray?)? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var dialogOpen by remember { mutableStateOf(false) }
    // 0 means the code has not been requested yet and 1 means the code-entry step; no other values
    // are ever set.
    var step by remember { mutableIntStateOf(0) }
    // scopes must be non-empty, because first() throws on an empty list; its value is the default
    // selection here and on every reopening of the dialog.
    var selScope by remember { mutableStateOf(scopes.first().value) }
    var code by remember { mutableStateOf("") }
    // True while a delete request runs; it disables both dialog buttons and stops outside taps
    // from dismissing the dialog.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Export failures: shown under the section's buttons (err belongs to the delete dialog).
    var exportErr by remember { mutableStateOf<String?>(null) }

    // The picker returns null when the user cancels, and then nothing is written and no message
    // changes.
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) scope.launch {
                // The picker has already created the document before exportData() runs. Any failure,
                // including a null stream hitting !!, lands in onFailure and shows its message.
                runCatching { ctx.contentResolver.openOutputStream(uri)!!.use { it.write(exportData()) } }
                    .onSuccess { exportErr = null; info = "Вигрузку збережено." }
                    .onFailure { exportErr = it.message ?: "Не вдалося зберегти" }
            }
        }

    // Excel-мапа клієнтів (окремий документ/MIME).
    val excelLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument(
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            ),
        ) { uri ->
            val exporter = exportClients
            // Nothing happens if the user cancels or if no exporter was supplied; the parameter is
            // captured in a local so the same function is checked and then called.
            if (uri != null && exporter != null) scope.launch {
                // Bytes are written only when the exporter returns non-null. A null result writes
                // nothing and is reported as a failure.
                runCatching { (exporter() ?: error("Немає даних для вигрузки")).let { ctx.contentResolver.openOutputStream(uri)!!.use { o -> o.write(it) } } }
                    .onSuccess { exportErr = null; info = "Excel-мапу збережено." }
                    .onFailure { exportErr = it.message ?: "Не вдалося зберегти" }
            }
        }

    // Keyed on info, so each new message cancels the running timer and starts a fresh 2.5 s one;
    // setting identical text again changes no state and does not restart it.
    LaunchedEffect(info) { if (info != null) { kotlinx.coroutines.delay(2500); info = null } }

    SettingsSection(title = title, expanded = expanded, onToggle = onToggle) {
        if (exportClients != null) {
            // Shown only when exportClients is given, and its suggested file name is fixed, unlike
            // the JSON export which uses exportFilename.
            OutlinedButton(
                onClick = { excelLauncher.launch("bookme-clients.xlsx") },
                modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.lg,
            ) { Text("Мої клієнти (Excel)") }
            Spacer(Modifier.height(8.dp))
        }
        OutlinedButton(
            onClick = { exportLauncher.launch(exportFilename) },
            modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.lg,
        ) { Text("Скачати вигрузку (JSON)") }
        // Success text and an export error can appear together, because success clears exportErr
        // but a failure leaves any pending info until its timer ends.
        info?.let { Text(it, color = DraletraColors.green, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
        exportErr?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
        Spacer(Modifier.height(8.dp))
        // Resetting all dialog state here makes every opening start at step 0 with the default
        // scope, an empty code and no error, even after an earlier attempt stopped midway.
        Button(
            onClick = { err = null; step = 0; code = ""; selScope = scopes.first().value; dialogOpen = true },
            modifier = Modifier.fillMaxWidth(), shape = DraletraRadius.lg,
            colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.red),
        ) { Text("Видалити профіль", color = Color.White) }
    }

    if (dialogOpen) {
        AlertDialog(
            onDismissRequest = { if (!busy) dialogOpen = false },
            confirmButton = {
                if (step == 0) {
                    TextButton(
                        onClick = {
                            err = null; busy = true
                            scope.launch {
                                // On success the dialog moves to code entry; on failure it stays
                                // at step 0 and shows the error text, and busy is cleared
                                // afterwards in both cases.
                                runCatching { requestDeleteCode(selScope) }
                                    .onSuccess { step = 1 }
                                    .onFailure { err = deleteErrText(it) }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) { Text(if (busy) "…" else "Надіслати код") }
                } else {
                    // The input filter already keeps only digits and at most six of them, so the
                    // length check in this handler only rejects codes that are too short, such as
                    // "12345".
                    TextButton(
                        onClick = {
                            if (code.length != 6) { err = "Введіть 6-значний код"; return@TextButton }
                            err = null; busy = true
                            scope.launch {
                                // Arguments follow the order documented on confirmDelete, code
                                // first and then scope; on success the dialog closes before
                                // onDeleted runs.
                                runCatching { confirmDelete(code, selScope) }
                                    .onSuccess { dialogOpen = false; onDeleted() }
                                    .onFailure { err = deleteErrText(it) }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) { Text(if (busy) "…" else "Підтвердити видалення") }
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }, enabled = !busy) { Text("Скасувати") }
            },
            title = { Text("Видалити профіль?") },
            text = {
                Column {
                    Text(
                        "Профіль приховається одразу й остаточно зникне через 60 днів. " +
                            "До того його можна відновити — увійдіть тим самим номером і паролем.",
                        fontSize = 13.sp,
                    )
                    // Scope choice is offered only before the code is sent, so the code is
                    // requested and confirmed for the same selScope.
                    if (step == 0) {
                        // With a single scope no radio buttons appear, and selScope keeps the
                        // first scope's value.
                        if (scopes.size > 1) {
                            Spacer(Modifier.height(10.dp))
                            scopes.forEach { sc ->
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { selScope = sc.value },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    RadioButton(selected = selScope == sc.value, onClick = { selScope = sc.value })
                                    Text(sc.label, fontSize = 13.sp)
                                }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("Код підтвердження надішлемо у ваш Telegram.", color = DraletraColors.muted, fontSize = 12.sp)
                    } else {
                        Spacer(Modifier.height(10.dp))
                        // Example: pasting "12-34 567" keeps the digits "1234567", then the first
                        // six, giving "123456".
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter(Char::isDigit).take(6) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Код із Telegram") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                    // err is shared by both steps, so a failed code request and a rejected code
                    // both show here, below the step's content.
                    err?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                }
            },
        )
    }
}

/** Текст помилки для діалогу видалення: немає мережі або повідомлення сервера (напр. невірний код). */
internal fun deleteErrText(e: Throwable): String = when {
    // An ApiException always takes the message branch even when it is an IOException, while other
    // IOExceptions read as no connection; a null or blank message becomes the generic "Помилка".
    e is java.io.IOException && e !is com.draletra.data.api.ApiException -> "Немає зʼєднання"
    else -> e.message?.takeIf { it.isNotBlank() } ?: "Помилка"
}
