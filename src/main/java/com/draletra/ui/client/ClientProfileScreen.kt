/*
 * Renders the client's profile screen as one scrolling column of collapsible sections, plus a
 * feedback dialog and a logout confirmation. It first shows values saved locally in ClientStorage,
 * then two one-time effects refresh them: one checks by phone whether the account is also a
 * specialist, and one loads the full profile through a ClientApi bound to the client id. Edits
 * update Compose state at once, and suspend helpers launched on the screen's coroutine scope
 * receive the state holders and write the results back. The file also holds the emoji list for the
 * avatar grid and a wrapper around ImageUtils.compressAvatar.
 */
package com.draletra.ui.client

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.draletra.data.api.DraletraApi
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.ui.account.ChangePasswordInline
import com.draletra.ui.account.DeleteProfileSection
import com.draletra.ui.account.DeleteScope
import com.draletra.ui.account.ProfileModeToggle
import com.draletra.ui.clients.fmtRating
import com.draletra.ui.common.RatingInfoIcon
import com.draletra.ui.common.RatingKind
import com.draletra.ui.feedback.FeedbackApi
import com.draletra.ui.feedback.FeedbackScreen
import com.draletra.ui.legal.LegalSections
import com.draletra.ui.settings.SettingsSection
import com.draletra.ui.specialist.plan.InitialsAvatar
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import com.draletra.util.ImageUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Client profile: name, avatar, notifications, password, data deletion, feedback and logout.
 *  The name is committed when the field loses focus. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ClientProfileScreen(
    onSwitchToBusiness: () -> Unit,
    onLogout: () -> Unit = {},
    onCreateBusiness: () -> Unit = {},
) {
    // The context is used for local storage, the photo picker's upload helper and the
    // business-session check.
    val ctx = LocalContext.current
    // Remembered once, so the same storage object is read on every recomposition, including its
    // current clientId.
    val store = remember { ClientStorage.get(ctx) }
    val scope = rememberCoroutineScope()
    // Keyed on clientId, so a new API client is built only when the stored id changes; otherwise
    // edits and loads reuse one instance.
    val api = remember(store.clientId) { ClientApi(com.draletra.data.auth.ClientStorage.BASE_URL, store.clientId) }

    // feedback dialog
    var showFeedback by remember { mutableStateOf(false) }
    // Defaults to the locally-saved session so the toggle appears immediately.
    val hasBusiness = remember { mutableStateOf(AuthStorage.get(ctx).isLoggedIn) }
    // Guards against double taps on the specialist toggle. It is set before launching
    // switchToBusinessMode and cleared by switchToBusiness when it ends.
    val becomingBusy = remember { mutableStateOf(false) }
    // Holds the message from a failed switch to business mode; it is shown under the toggle and
    // cleared at the start of each new attempt.
    val becomeErr = remember { mutableStateOf<String?>(null) }

    /** Opens the client's own business profile (openExistingBusiness) and stores its session. */
    suspend fun switchToBusinessMode() = switchToBusiness(api, ctx, onSwitchToBusiness, becomeErr, becomingBusy)

    // Runs once when the screen enters composition. It is skipped when a business session is
    // already known or no phone is stored, because the lookup is keyed by phone.
    LaunchedEffect(Unit) {
        if (!hasBusiness.value && store.phone.isNotBlank()) {
            try {
                // The lookup can only turn the flag on, never off. Any network or parsing error is
                // swallowed, leaving the toggle hidden.
                val res = DraletraApi.accountLookup(com.draletra.data.auth.ClientStorage.BASE_URL, store.phone)
                // A missing or non-boolean "isSpecialist" counts as false, so the "become a
                // specialist" section stays visible.
                if (res.optBoolean("isSpecialist", false)) hasBusiness.value = true
            } catch (_: Exception) {}
        }
    }

    // The first value comes from local storage so the field is filled before the server answers;
    // the profile load below may replace it.
    val name = remember { mutableStateOf(store.name) }
    // A blank stored phone shows the country prefix "+380" instead of an empty value.
    val phone = remember { mutableStateOf(store.phone.ifBlank { "+380" }) }
    // Avatar: emoji char OR photo url (photo wins when present).
    val chosenEmoji = remember { mutableStateOf(store.avatar) }
    // This is a server-relative path; the full image URL is built by prefixing BASE_URL when the
    // avatar is drawn.
    val avatarUrl = remember { mutableStateOf(store.avatarUrl) }
    val photoBust = remember { mutableIntStateOf(0) } // bump → reload AsyncImage
    // The flag is true while a name save is in flight; save() refuses to start a second one until
    // it clears.
    val saving = remember { mutableStateOf(false) }
    // Holds a short success note; the effect keyed on it clears it after two seconds.
    val saveMsg = remember { mutableStateOf<String?>(null) }
    // Holds the error from the last name save or photo upload, shown under the name field.
    val err = remember { mutableStateOf<String?>(null) }
    // Last committed name, used to skip saving unchanged values.
    val savedName = remember { mutableStateOf("") }

    // Global client rating
    val globalRating = remember { mutableDoubleStateOf(0.0) }
    // The rating badge appears only when this count is above zero, so a profile with no ratings
    // shows no "0.0".
    val globalRatingCount = remember { mutableIntStateOf(0) }

    // The logout dialog is gated on this flag; both dialog buttons reset it.
    var showLogoutConfirm by remember { mutableStateOf(false) }
    // Each expansion flag belongs to one collapsible section and only flips on tap, so all
    // sections start closed.
    val deleteExp = remember { mutableStateOf(false) }
    val specExp = remember { mutableStateOf(false) }
    val secExp = remember { mutableStateOf(false) }
    val dataExp = remember { mutableStateOf(false) }
    val notifExp = remember { mutableStateOf(false) }

    // Reminder/notification mute flag of the client profile.
    val muted = remember { mutableStateOf(false) }
    // Saved default reminders ("" = day-before reminder off).
    val reminderDayTime = remember { mutableStateOf("12:00") }
    // The number of hours before a visit for the second default reminder; the profile load
    // replaces it with "reminder_hours_before".
    val reminderHours = remember { mutableIntStateOf(2) }

    // Device photo picker; the picked image is uploaded as the profile photo.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The upload helper receives the state holders so it can set the new URL, bump
            // photoBust and report success or error. The job is cancelled if the screen leaves
            // composition.
            scope.launch { uploadProfilePhoto(api, store, ctx, uri, err, avatarUrl, photoBust, saveMsg) }
        }
    }

    // load profile, rating and mute flag
    LaunchedEffect(Unit) {
        // Any failure, such as network, HTTP or parsing, is swallowed, and the screen keeps its
        // locally stored values.
        runCatching {
            val p = api.getProfile()
            // Each field falls back to its current value when the key is absent, so a partial
            // response does not blank out known data.
            name.value = p.optString("name", name.value)
            phone.value = p.optString("phone", phone.value).ifBlank { "+380" }
            chosenEmoji.value = p.optString("avatar", chosenEmoji.value)
            // Remember name baseline for commit diff.
            savedName.value = name.value
            // Unlike the fields above, a missing "avatar_url" becomes "" rather than the previous
            // value, and the result is written to local storage right away.
            avatarUrl.value = p.optString("avatar_url", "")
            store.avatarUrl = avatarUrl.value
            globalRating.value = p.optDouble("global_rating", 0.0)
            globalRatingCount.value = p.optInt("global_rating_count", 0)
            muted.value = p.optBoolean("notifications_muted", false)
            reminderDayTime.value = p.optString("reminder_day_time", "12:00")
            reminderHours.intValue = p.optInt("reminder_hours_before", 2)
        }
    }
    // The effect restarts whenever the message changes, so a new message gets a fresh two-second
    // timer. Setting it to null restarts the effect, which then does nothing.
    LaunchedEffect(saveMsg.value) { if (saveMsg.value != null) { delay(2000); saveMsg.value = null } }

    // commit name (optimistic)
    fun save() {
        // Trimming before comparison means "Olena " against a saved "Olena" counts as unchanged
        // and sends nothing.
        val n = name.value.trim()
        // Because of this guard, a focus change without edits, or a blur during a pending save, is
        // a no-op.
        if (n == savedName.value || saving.value) return
        saving.value = true; err.value = null
        // The stored phone and birthday are sent along, because the server saves the whole
        // profile. Local storage and the baseline change only after the server accepts the save.
        scope.launch { saveClientFields(api, store, n, name, chosenEmoji, savedName, saveMsg, err, saving) }
    }

    // verticalScroll comes before padding, so the 20dp inset scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        modifier = Modifier.fillMaxSize().background(DraletraColors.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Mode toggle — shown only if the client has a business profile.
        if (hasBusiness.value) {
            // The toggle is drawn only inside the hasBusiness branch, so a client without a
            // business profile never sees it.
            ProfileModeToggle(
                active = "client",
                onSwitchToBusiness = {
                    if (AuthStorage.get(ctx).isLoggedIn) {
                        // When a business session already exists locally, the screen navigates
                        // straight away without any network call.
                        onSwitchToBusiness()
                    } else if (!becomingBusy.value) {
                        // The busy flag is set before the coroutine starts, so a second tap in the
                        // same frame is ignored by the check above.
                        becomingBusy.value = true; becomeErr.value = null
                        scope.launch { switchToBusinessMode() }
                    }
                },
                onSwitchToClient = {},
            )
            // The spinner row is shown for as long as the switch is in flight, since
            // switchToBusiness clears the flag when it ends.
            if (becomingBusy.value) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                    Text("Відкриваємо бізнес-профіль…", color = DraletraColors.muted, fontSize = 12.sp)
                }
            }
            // An error from the last switch attempt is shown under the toggle until the next tap
            // clears it.
            becomeErr.value?.let { Spacer(Modifier.height(6.dp)); Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(16.dp))
        }
        // Avatar priority: photo > emoji > initials. Big 86dp.
        if (avatarUrl.value.isNotBlank()) {
            // Appending "?v=" plus photoBust gives a new URL after each upload, for example
            // "/a.jpg?v=0" becomes "/a.jpg?v=1", so the image loader fetches again instead of
            // reusing its cached copy.
            AsyncImage(
                model = "${com.draletra.data.auth.ClientStorage.BASE_URL}${avatarUrl.value}?v=${photoBust.value}",
                contentDescription = "Фото профілю",
                modifier = Modifier.size(86.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else if (chosenEmoji.value.isNotBlank()) {
            Box(Modifier.size(86.dp).clip(CircleShape).background(DraletraColors.greenBg), contentAlignment = Alignment.Center) {
                Text(chosenEmoji.value, fontSize = 44.sp)
            }
        } else {
            // With no photo and no emoji, the avatar falls back to initials; a blank name yields
            // "?".
            InitialsAvatar(name.value.ifBlank { "?" }, 86.dp)
        }
        Spacer(Modifier.height(8.dp))
        // The header follows the field's live text, so it changes on every keystroke before
        // anything is saved.
        Text(name.value.ifBlank { "Ваш профіль" }, color = DraletraColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Global rating badge
        if (globalRatingCount.value > 0) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
                // fmtRating formats the average, and the count is shown as stored, for example "★
                // 4.7 · 12 оцінок".
                Text("★ ${fmtRating(globalRating.value)} · ${globalRatingCount.value} оцінок", color=Color(0xFFB8860B), fontSize=14.sp, fontWeight=FontWeight.SemiBold)
                Spacer(Modifier.width(4.dp)); RatingInfoIcon(RatingKind.ClientGlobal, size = 15)
            }
        }
        Spacer(Modifier.height(16.dp))

        // Collapsible sections
        SettingsSection("👤 Мої дані", dataExp.value, { dataExp.value = !dataExp.value }) {
        // The field holds at most 80 characters: a paste of 100 characters keeps only the first
        // 80.
        OutlinedTextField(
            value = name.value, onValueChange = { name.value = it.take(80) },
            label = { Text("Ім'я") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused) save() },
        )
        Spacer(Modifier.height(8.dp))
        // The stored phone wins; the server-loaded phone is shown only while the stored one is
        // blank.
        Text("Профіль зареєстровано на номер ${store.phone.ifBlank { phone.value }}", color = DraletraColors.textSecondary, fontSize = 13.sp)
        err.value?.let { Spacer(Modifier.height(6.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // While a save is running, the success slot shows the progress text instead of the last
        // message.
        saveMsg.value?.let { Spacer(Modifier.height(6.dp)); Text(if (saving.value) "Збереження…" else it, color = DraletraColors.green, fontSize = 12.sp) }

        // --- Avatar: photo upload + delete + the standard emoji grid inline ---
        Spacer(Modifier.height(14.dp))
        Text("Аватар", color = DraletraColors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        // Photo pick / remove
        Row(verticalAlignment = Alignment.Top) {
            // The MIME filter limits the system picker to images; a cancelled pick returns null
            // and is ignored by the launcher callback.
            TextButton(onClick = { photoPicker.launch("image/*") }) { Text("📷 Обрати з телефону") }
            if (avatarUrl.value.isNotBlank()) {
                // The remove button appears only while a photo path is set. clearAvatar gets the
                // avatarUrl holder so it can clear the screen state.
                TextButton(onClick = { scope.launch { clearAvatar(api, store, avatarUrl) } }) { Text("Прибрати фото") }
            }
        }
        // Standard emoji grid
        Text("Або стандартний аватар:", color = DraletraColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Items are compared as whole strings because several entries are multi-code-point
            // sequences, not single characters.
            CLIENT_AVATARS.forEach { em ->
                val sel = chosenEmoji.value == em
                // A highlighted background marks the emoji that matches the current avatar; no
                // background marks a photo or none.
                Box(Modifier.size(46.dp).clip(CircleShape).background(if (sel) DraletraColors.greenBg else DraletraColors.surface).clickable {
                    // Tap an emoji → update UI state immediately, then
                    // persist to server + local storage in background.
                    // The emoji takes the photo's place on screen too (photo wins when present).
                    chosenEmoji.value = em; avatarUrl.value = ""
                    // The tap is reflected at once. Storage changes only if the server call
                    // succeeds, and failures are silent. The name sent is the field's current
                    // text, trimmed.
                    scope.launch { saveProfileState(api, store, name, chosenEmoji); store.avatarUrl = "" }
                }, contentAlignment = Alignment.Center) { Text(em, fontSize = 26.sp) }
            }
        }
        }
        // Notifications: mute toggle + reminder settings.
        SettingsSection("🔔 Сповіщення", notifExp.value, { notifExp.value = !notifExp.value }) {
            // The mute switch updates local state before the server call. The holder is passed on
            // so the helper can change it after the call.
            RemindersControls(
                muted = muted.value,
                onSetMuted = { m ->
                    muted.value = m
                    scope.launch { setMutedOrRevert(api, m, muted) }
                },
                onSave = { dayTime, hoursBefore, onDone ->
                    scope.launch { saveReminderDefaults(api, dayTime, hoursBefore, onDone) }
                },
                savedDayTime = reminderDayTime.value,
                savedHours = reminderHours.intValue,
            )
        }
        // Offer to create a business profile when there is none.
        if (!hasBusiness.value) {
            // This section appears only when neither the local session nor the phone lookup has
            // found a business profile.
            SettingsSection("Стати спеціалістом", specExp.value, { specExp.value = !specExp.value }) {
                Text("Створіть власний бізнес-профіль за хвилину — швидко й зручно, без зайвих кроків. Номер і пароль ті самі. Приймайте онлайн-записи від клієнтів.", color = DraletraColors.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = onCreateBusiness, modifier = Modifier.fillMaxWidth().height(50.dp), shape = DraletraRadius.lg,
                    colors = ButtonDefaults.buttonColors(containerColor = DraletraColors.green),
                ) { Text("Стати спеціалістом", fontWeight = FontWeight.SemiBold) }
            }
        }
        // Security: change password of the client profile.
        SettingsSection("🔒 Безпека", secExp.value, { secExp.value = !secExp.value }) {
            // The phone is trimmed because the field value may carry stray spaces; the client id
            // identifies whose password is changed.
            ChangePasswordInline(
                phone = phone.value.trim(),
                clientId = store.clientId,
            ) { current, newPassword -> changePassword(api, current, newPassword) }
        }
        // The export is the server's JSON text encoded as UTF-8 bytes. After a confirmed deletion,
        // the same logout callback as the logout button runs.
        DeleteProfileSection(
            title = "Видалити профіль",
            scopes = listOf(DeleteScope("client", "Видалити мій акаунт")),
            exportFilename = "bookme-client-data.json",
            expanded = deleteExp.value,
            onToggle = { deleteExp.value = !deleteExp.value },
            exportData = { api.exportData().toByteArray(Charsets.UTF_8) },
            requestDeleteCode = { api.requestDeleteCode() },
            confirmDelete = { code, deleteScope -> api.confirmDelete(code, deleteScope) },
            onDeleted = onLogout,
        )
        OutlinedButton(onClick = { showFeedback = true }, modifier = Modifier.fillMaxWidth()) { Text("💬 Написати розробнику / Надіслати фідбек") }
        Spacer(Modifier.height(8.dp))
        LegalSections()
        OutlinedButton(onClick = { showLogoutConfirm = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.outlinedButtonColors(contentColor = DraletraColors.red)) {
            Text("Вийти")
        }
        Spacer(Modifier.height(8.dp))
    }

    if (showFeedback) {
        // Turning off the platform default width lets the feedback screen span the full window
        // instead of the standard dialog width.
        Dialog(onDismissRequest = { showFeedback = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Each callback forwards to a helper bound to the same client API, so feedback
            // threads, uploads and read marks all belong to this client. The object is rebuilt
            // whenever the dialog content recomposes.
            val feedbackApi = FeedbackApi(
                { loadFeedbackList(api) },
                { category, text, threadId, attachments -> submitFeedback(api, category, text, threadId, attachments) },
                { bytes -> uploadFeedbackImage(api, bytes) },
                { id -> markFeedbackSeen(api, id) },
                com.draletra.data.auth.ClientStorage.BASE_URL,
            )
            FeedbackScreen(feedbackApi, onClose = { showFeedback = false })
        }
    }
    if (showLogoutConfirm) {
        // Confirming closes the dialog first and then calls onLogout; dismissing only closes it.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = { TextButton(onClick = { showLogoutConfirm = false; onLogout() }) { Text("Вийти") } },
            dismissButton = { TextButton(onClick = { showLogoutConfirm = false }) { Text("Скасувати") } },
            title = { Text("Вийти з профілю?") },
            text = { Text("Ви впевнені, що хочете вийти?") },
        )
    }
}
// Standard emoji avatars shown in the picker grid.
val CLIENT_AVATARS = listOf(
    "😀","😄","😁","😊","😉","😍","🥰","😘","😎","🤩",
    "🥳","😜","🤓","😋","😇","🤗","🤠","🥸","🤴","👸",
    "🤵","👰","👮","👷","💂","🕵️","🥷","🧑‍🚀","🧑‍🍳","🧑‍🎤",
    "🧑‍🎨","🧑‍💼","🧑‍🔬","🧑‍💻","🧔","👳","🧕","👲",
    "🦸","🦹","🧙","🧚","🧛","🧟","🧜","🧝","🧞","🧌",
    "🤡","👻","👽","👾","🤖","💀","🎅","👼",
)

/** Compresses the picked avatar image via the shared ImageUtils.compressAvatar; null if unreadable. */
internal fun compressAvatar(ctx: Context, uri: Uri): ByteArray? = ImageUtils.compressAvatar(ctx, uri)
