/*
 * Shows the client's list of businesses and lets the client add a business, invite a specialist,
 * and manage archived and blocked entries. On first composition a LaunchedEffect calls reload,
 * which fills the shared MutableState lists for active, archived and blocked businesses and the
 * loading flag. The same state holders go to BusinessCardContent and BlockedBusinessRow, so their
 * menus can update the lists this screen draws. Restore, remove and add go through ClientApi, and
 * the screen reloads only when the JSON reply has ok set to true. Dialogs are driven by local
 * flags: showAddDialog, showInvite, and a non-null removeTarget for the delete confirmation.
 */
package com.draletra.ui.client

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.ClientStorage
import com.draletra.ui.mypage.generateQr
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/**
 * Top-level screen. onOpenBusiness gets the slug, the name and a blocked flag; cards in the active
 * list always pass false for blocked.
 */
@Composable
fun ClientBusinessesScreen(onOpenBusiness: (slug: String, name: String, blocked: Boolean) -> Unit) {
    val context = LocalContext.current
    // Remembered without keys, so ClientStorage.get runs once while this screen stays in
    // composition.
    val store = remember { ClientStorage.get(context) }
    val scope = rememberCoroutineScope()
    // Keyed on store.clientId, so a new ClientApi is built only when the id read at recomposition
    // differs from the one the current instance was made with.
    val api = remember(store.clientId) { ClientApi(com.draletra.data.auth.ClientStorage.BASE_URL, store.clientId) }

    // The lists are held as states so the card menu and the blocked rows can reload them too.
    val businessesState = remember { mutableStateOf<List<Business>>(emptyList()) }
    val archivedState = remember { mutableStateOf<List<Business>>(emptyList()) }
    val blockedState = remember { mutableStateOf<List<Business>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    // A non-null value opens the removal confirmation at the end of the screen. It is kept as a
    // state holder so BlockedBusinessRow can set it as well.
    val removeTargetState = remember { mutableStateOf<Business?>(null) }
    val businesses by businessesState
    val archived by archivedState
    val blocked by blockedState
    // The archive section starts collapsed on every entry into the screen, because this flag is
    // not saved anywhere.
    var archiveOpen by remember { mutableStateOf(false) }
    val loading by loadingState
    var showAddDialog by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    var removeTarget by removeTargetState

    // Reloads all three lists (ClientBusinessesLoad.kt).
    suspend fun reload() = reload(context, api, loadingState, businessesState, archivedState, blockedState)

    // Keyed on Unit, so this runs once when the screen enters composition. Later reloads come only
    // from user actions that succeed.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize().background(DraletraColors.background)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Запис онлайн", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Medium, color = DraletraColors.textPrimary)
            Button(
                onClick = { showAddDialog = true },
                shape = DraletraRadius.pill,
                colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.textPrimary, contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) { Text("+", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }

        // While loading, the spinner replaces the whole list, including the archive section and
        // the invite card.
        if (loading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The hint card appears only when the active list is empty. The archive and invite
                // items still follow it.
                if (businesses.isEmpty()) item {
                        Card(
                            shape = DraletraRadius.sm, colors = CardDefaults.cardColors(containerColor = Color.White),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Щоб додати свої бізнеси — відскануйте QR-код клієнта (кнопка «>> Додати бізнес» або «+» у панелі сайдбару)",
                                Modifier.padding(24.dp), color = DraletraColors.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
                        }
                    }
                // Items are keyed by slug. Compose rejects duplicate keys in one LazyColumn, so
                // each slug must appear only once in the active list.
                items(businesses, key = { it.slug }) { b ->
                    Card(
                        onClick = { onOpenBusiness(b.slug, b.name, false) },
                        shape = DraletraRadius.sm, colors = CardDefaults.cardColors(containerColor = Color.White),
                    ) {
                        // Logo or emoji, name, address, rating, status and the ⋮ menu (archive, block).
                        with(BusinessCardContent(b, context, scope, api, loadingState, businessesState, archivedState, blockedState)) { Content() }
                    }
                }

                // ── АРХІВ (згорнутий): архівовані + заблоковані бізнеси одним списком ──
                val hidden = archived.size + blocked.size
                // The header sums both hidden lists. For example, 2 archived and 1 blocked give
                // "Архів (3)". When both are empty, neither the header nor the rows are emitted.
                if (hidden > 0) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().clickable { archiveOpen = !archiveOpen }.padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(if (archiveOpen) "▾" else "▸", color = DraletraColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Spacer(Modifier.width(8.dp))
                            Text("📦 Архів ($hidden)", color = DraletraColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        }
                    }
                    if (archiveOpen) {
                        // The arc_ and blk_ prefixes keep these keys apart from the bare slugs of
                        // the active list and from each other, since all keys share one
                        // LazyColumn.
                        items(archived, key = { "arc_${it.slug}" }) { b ->
                            Card(shape = DraletraRadius.sm, colors = CardDefaults.cardColors(containerColor = Color.White)) {
                                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(b.name, fontWeight = FontWeight.SemiBold)
                                        Text("🗄️ у вашому архіві", fontSize = 11.sp, color = DraletraColors.muted)
                                    }
                                    // Any exception becomes null through runCatching, and a reply
                                    // without ok set to true also fails the check. In both cases
                                    // nothing reloads and no toast appears, so failures are
                                    // silent.
                                    Button(onClick = { scope.launch { if (runCatching { api.restoreBusiness(b.slug) }.getOrNull()?.optBoolean("ok") == true) { reload(); toast(context, "📦 «${b.name}» повернено з архіву") } } },
                                        shape = DraletraRadius.pill, colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green, contentColor = Color.White),
                                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) { Text("Повернути", fontSize = 12.sp) }
                                    Spacer(Modifier.width(6.dp))
                                    // This only stores the target. The actual removal waits for
                                    // the confirmation dialog below.
                                    TextButton(onClick = { removeTarget = b }) { Text("✕", color = DraletraColors.danger, fontWeight = FontWeight.Bold) }
                                }
                            }
                        }
                        items(blocked, key = { "blk_${it.slug}" }) { b ->
                            Card(shape = DraletraRadius.sm, colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.alpha(0.7f)) {
                                // Unblock, or remove through the confirmation dialog below.
                                BlockedBusinessRow(b, scope, api, context, loadingState, businessesState, archivedState, blockedState, removeTargetState)
                                // A blocked row has no restore action here. Its actions live in
                                // BlockedBusinessRow, and this note states the server-side
                                // condition for unblocking.
                                Text("🔒 заблоковано · розблокується після остаточного списання", Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp), fontSize = 11.sp, color = DraletraColors.muted)
                            }
                        }
                    }
                }

                // ── Запросити майстра ───────────────────────────────────────
                item {
                    // Opens InviteMasterDialog, which needs no selection, only the stored
                    // clientId.
                    Card(
                        onClick = { showInvite = true },
                        shape = DraletraRadius.sm, colors = CardDefaults.cardColors(containerColor = DraletraColors.surface),
                    ) {
                        Text("📨 Запросити майстра", Modifier.padding(14.dp),
                            color = DraletraColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    }
                }

                item {
                    Spacer(Modifier.height(6.dp))
                    // A thin divider closes the list as its last item.
                    Box(Modifier.fillMaxWidth().height(0.5.dp).background(DraletraColors.border)); Spacer(Modifier.height(10.dp))
                }
            }
        }
    }

    // onAdded hides the dialog and then launches the reload in the screen's scope. That coroutine
    // is tied to the screen, not to the dialog that leaves composition.
    if (showAddDialog) {
        AddBusinessDialog(api, onAdded = { showAddDialog = false; scope.launch { reload() } },
            onDismiss = { showAddDialog = false })
    }
    if (showInvite) {
        // Без конкретного імені — просто посилання на реєстрацію з приводом.
        InviteMasterDialog(clientId = store.clientId, onDismiss = { showInvite = false })
    }
    // Підтвердження видалення бізнесу з архіву.
    removeTarget?.let { rb ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            title = { Text("Видалити з ваших бізнесів?") },
            text = { Text("«${rb.name}» зникне з архіву остаточно. Ваші записи не видаляються.") },
            confirmButton = {
                TextButton(onClick = {
                    removeTarget = null
                    scope.launch {
                        // removeTarget was cleared just before, so the dialog is already gone. rb
                        // still holds the business captured by let. Only an ok reply reloads the
                        // lists and shows the toast.
                        if (runCatching { api.removeBusiness(rb.slug) }.getOrNull()?.optBoolean("ok") == true) {
                            reload(); toast(context, "«${rb.name}» видалено")
                        }
                    }
                }) { Text("Видалити", color = DraletraColors.danger) }
            },
            dismissButton = { TextButton(onClick = { removeTarget = null }) { Text("Скасувати") } },
        )
    }
}

/**
 * Dialog that sends a slug or booking link to addBusiness. onAdded runs only on an ok reply;
 * otherwise the dialog stays open and shows an error line under the field.
 */
@Composable
private fun AddBusinessDialog(
    api: ClientApi,
    onAdded: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A cancelled scan returns null contents, so the field keeps whatever text it already had.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { r ->
        r.contents?.let { input = it }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Додати бізнес") },
        text = {
            Column {
                Text("Відскануйте QR-код спеціаліста або вставте посилання", color = DraletraColors.muted, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        scanLauncher.launch(ScanOptions().apply {
                            // The scan is limited to QR codes, has no beep, and locks orientation.
                            // The capture activity is PortraitCaptureActivity instead of the
                            // scanner's default.
                            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            setPrompt("Наведіть камеру на QR-код спеціаліста")
                            setBeepEnabled(false)
                            setOrientationLocked(true)
                            setCaptureActivity(PortraitCaptureActivity::class.java)
                        })
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("📷 Відсканувати QR-код") }
                Spacer(Modifier.height(8.dp))
                // The scanned contents or typed text go here unchanged. Trimming happens only in
                // the enable check and in the request.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("slug або https://booking-service.example/booking/slug") },
                    singleLine = true,
                )
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    loading = true; error = null
                    scope.launch {
                        try {
                            // The same trimmed text passes the enable check below, which needs at
                            // least 3 characters. For example, " ab " trims to 2 characters and
                            // keeps the button disabled.
                            val res = api.addBusiness(input.trim())
                            // On failure the server's error string is shown, or "Помилка" when the
                            // reply has no error field.
                            if (res.optBoolean("ok")) { onAdded() }
                            else error = res.optString("error", "Помилка")
                        } catch (_: Exception) {
                            // Any exception from the call, not just network ones, ends up with
                            // this message.
                            error = "Помилка мережі"
                        } finally {
                            // This runs after onAdded as well, when the dialog may already be
                            // leaving composition.
                            loading = false
                        }
                    }
                },
                enabled = !loading && input.trim().length >= 3,
            ) {
                // The spinner replaces the label, and the button is disabled while the request is
                // in flight, which blocks double submits.
                if (loading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("Додати")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Скасувати") } },
    )
}

/**
 * «Запросити майстра» — посилання на реєстрацію з clientId як приводом (ref). QR-код можна
 * показати наживо, посилання — скопіювати або надіслати.
 */
@Composable
private fun InviteMasterDialog(clientId: String?, onDismiss: () -> Unit) {
    // Builds a registration link and offers it as a QR image, a copyable link and a share intent.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // With a null or blank clientId the link has no ref parameter. Otherwise the id is appended as
    // ref.
    val url = if (clientId.isNullOrBlank()) "https://booking-service.example/register"
              else "https://booking-service.example/register?ref=$clientId"
    // Only the share intent sends this full sentence. The clipboard gets the bare url.
    val text = "Запрошую Вас створити свій сервіс онлайн-бронювання за хвилину: $url"

    // The QR is generated once per url. If generateQr throws, the bitmap is null and the image is
    // left out.
    val qrBitmap = remember(url) { runCatching { generateQr(url) }.getOrNull() }
    // The dialog leaves composition when closed, so this flag starts false again on every opening.
    var copied by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("📨 Запросити майстра") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Text("Покажіть QR-код наживо або надішліть посилання. Щойно спеціаліст зареєструється — його бізнес зʼявиться у вашому списку.",
                    color = DraletraColors.muted, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                qrBitmap?.let { bmp ->
                    androidx.compose.foundation.Image(
                        bitmap = bmp.asImageBitmap(), contentDescription = "QR реєстрації",
                        modifier = Modifier.size(200.dp).clip(DraletraRadius.md),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(url, color = DraletraColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The copied flag only changes the button label. It never resets while the dialog
                // stays open.
                TextButton(onClick = { clipboard.setText(AnnotatedString(url)); copied = true }) {
                    Text(if (copied) "✓ Скопійовано" else "📋 Скопіювати посилання")
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the
                        // target app each time.
                        type = "text/plain"
                        putExtra(android.content.Intent.EXTRA_TEXT, text)
                    }
                    context.startActivity(android.content.Intent.createChooser(intent, "Поділитися"))
                },
                colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
            ) { Text("Поділитися") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрити") } },
    )
}
