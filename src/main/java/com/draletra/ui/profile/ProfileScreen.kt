/*
 * Shows and edits a business's profile: the header with avatar, name, booking link and rating, a
 * bookings-pause card, the collapsible business details section, specialist settings, data export
 * and deletion, legal sections and logout. The screen first draws from values cached in
 * AuthStorage, then loads the admin settings once from DraletraApi and overwrites them, writing
 * the avatar fields back to the cache. The business name and address share one baseline string,
 * "name|address", set by that load and compared on each focus loss so that only real edits are
 * saved. While the parent reports the booking-form editor as open, that editor is shown in place
 * of everything else.
 */
package com.draletra.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import coil.compose.AsyncImage
import com.draletra.data.api.ApiException
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.ui.account.DeleteProfileSection
import com.draletra.ui.account.DeleteScope
import com.draletra.ui.account.ProfileModeToggle
import com.draletra.ui.clients.fmtRating
import com.draletra.ui.common.RatingInfoIcon
import com.draletra.ui.common.RatingKind
import com.draletra.ui.legal.LegalSections
import com.draletra.ui.settings.FormEditorScreen
import com.draletra.ui.settings.SettingsSection
import com.draletra.ui.settings.SpecialistSettingsBody
import com.draletra.ui.specialist.plan.InitialsAvatar
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Charsets
import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.trim
import kotlin.text.trimEnd

// Профіль бізнесу: назва і адрас аўтазахоўваюцца разам пры страце фокусу.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(
    onLogout: () -> Unit,
    onBack: () -> Unit = {},
    formEditorOpen: Boolean = false,
    onFormEditorOpenChanged: (Boolean) -> Unit = {},
    onSwitchToClient: () -> Unit = {},
    onSessionExpired: () -> Unit = {},
) {
    // While open, the booking-form editor takes the whole tab; its back arrow closes it.
    if (formEditorOpen) {
        // The early return also removes every remembered value below from composition, so closing
        // the editor creates fresh state and the settings load runs again.
        FormEditorScreen(onBack = { onFormEditorOpenChanged(false) }, onSessionExpired = onSessionExpired)
        return
    }
    val context = LocalContext.current
    val auth = remember { AuthStorage.get(context) }
    val scope = rememberCoroutineScope()
    // A missing base URL or slug becomes an empty string. The client is remembered, so it keeps
    // the token it was built with for as long as this composition lives.
    val api = remember { DraletraApi(auth.baseUrl ?: "", auth.slug ?: "", auth.token) }

    val loading = remember { mutableStateOf(true) }
    // Starting from the cached name lets the header show a title before the network load finishes.
    val bizName = remember { mutableStateOf(auth.businessName ?: "") }
    val address = remember { mutableStateOf("") }
    val avatarEmoji = remember { mutableStateOf(auth.avatarEmoji) }
    val photoUrl = remember { mutableStateOf(auth.avatarUrl) }
    // The version is added as a "?v=" query on the photo URL, so a new value makes a different
    // image URL and the loader fetches the picture again instead of reusing a cached copy.
    val avatarVer = remember { mutableLongStateOf(auth.avatarVersion) }
    val ratingVal = remember { mutableDoubleStateOf(0.0) }
    val ratingCnt = remember { mutableIntStateOf(0) }
    // Секцыі «Мій бізнес» і выдаленне даных згортваюцца; па змаўчанні згорнутыя.
    val bizExpanded = remember { mutableStateOf(false) }
    val deleteExpanded = remember { mutableStateOf(false) }
    // Паўза браніраванняў: перамыкальнік у карце; паведамленне для кліентаў
    // паказваецца толькі калі паўза ўключана.
    val paused = remember { mutableStateOf(false) }
    val pauseSaving = remember { mutableStateOf(false) }
    val pauseMsg = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val saveMsg = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // This stays empty until a load succeeds. Because it always holds a "|", a successful load
    // with blank fields still gives a non-empty baseline. For example, "Studio" and "Main 5" give
    // "Studio|Main 5".
    val savedSnapshot = remember { mutableStateOf("") }
    // Пацвярджэнне перад выхадам.
    val showLogoutConfirm = remember { mutableStateOf(false) }

    // GetContent passes null when the user leaves the picker without choosing, and in that case
    // nothing is launched.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            uploadPhoto(api, auth, context, uri, error, photoUrl, avatarVer, saveMsg)
        }
    }

    // The key is Unit, so this runs once each time this part of the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        try {
            val s = api.adminSettings()
            // The current value is the default, so a response without "business_name" keeps the
            // cached name instead of blanking it.
            bizName.value = s.optString("business_name", bizName.value)
            address.value = s.optString("address", "")
            // The baseline is set only on this success path. A thrown error skips it, and that
            // leaves blur saves turned off.
            savedSnapshot.value = bizName.value + "|" + address.value
            avatarEmoji.value = s.optString("avatar_emoji", "")
            photoUrl.value = s.optString("avatar_url", "")
            // The fresh avatar values are saved to AuthStorage, so the next time the screen opens
            // it starts from them.
            auth.avatarUrl = photoUrl.value; auth.avatarEmoji = avatarEmoji.value
            // Рейтинг бізнесу.
            ratingVal.doubleValue = s.optDouble("rating", 0.0)
            ratingCnt.intValue = s.optInt("rating_count", 0)
            // Пауза бронирований + паведамленне.
            paused.value = s.optBoolean("bookings_paused", false)
            pauseMsg.value = s.optString("pause_message", "")
        } catch (e: ApiException) {
            // A 401 hands control to the session-expired callback and shows no message. Any other
            // API error shows its text.
            if (e.httpCode == 401) onSessionExpired() else error.value = e.message
        } catch (e: Exception) { error.value = e.message ?: "Помилка мережі" }
        // This is reached after success and after both catch branches, so the spinner always gives
        // way to the fields or to the error.
        loading.value = false
    }

    // The effect is keyed on the message, so a new message restarts the 2000 ms timer. The latest
    // message is shown for the full two seconds before it is cleared.
    LaunchedEffect(saveMsg.value) {
        if (saveMsg.value != null) { delay(2000); saveMsg.value = null }
    }

    // Аўтазахаванне профілю (назва+адрас разам) па blur.
    fun saveProfileFields() {
        // The snapshot is captured now, so the save gets the values as they were at blur time even
        // if typing continues while the coroutine runs.
        val snap = bizName.value + "|" + address.value
        // Four cases do nothing: a trimmed name under two characters (" A " gives "A", length 1),
        // fields unchanged since the last load or save, no baseline (the load failed, so the
        // address shown is not the stored one), or a save already running. An edit made
        // during a save is sent on the next blur.
        if (bizName.value.trim().length < 2 || snap == savedSnapshot.value || savedSnapshot.value.isEmpty() || saving.value) return
        // The saving flag is set before the launch, not inside it, so a second blur that arrives
        // right away, such as focus moving from name to address, hits the guard above.
        saving.value = true; error.value = null
        scope.launch {
            saveProfile(api, auth, snap, bizName, address, savedSnapshot, saveMsg, error, saving)
        }
    }

    Column(
        Modifier.fillMaxSize().background(DraletraColors.background).verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ProfileModeToggle("business", {}, onSwitchToClient)
        Spacer(Modifier.height(16.dp))
        // The avatar uses the first of these that applies: an uploaded photo, then an emoji, then
        // initials. A trailing "/" is trimmed from the base so that a photo path starting with "/"
        // does not produce a double slash.
        if (photoUrl.value.isNotBlank()) AsyncImage(
            model = "${(auth.baseUrl ?: "").trimEnd('/')}${photoUrl.value}?v=${avatarVer.value}",
            contentDescription = "Фото бізнесу", modifier = Modifier.size(86.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        ) else if (avatarEmoji.value.isNotBlank()) Box(Modifier.size(86.dp).clip(CircleShape).background(DraletraColors.greenBg), contentAlignment = Alignment.Center) { Text(avatarEmoji.value, fontSize = 44.sp) }
        else InitialsAvatar(bizName.value.ifBlank { "?" }, 86.dp)
        Spacer(Modifier.height(8.dp))
        Text(bizName.value.ifBlank { "Мій бізнес" }, color = DraletraColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // A null slug shows only the fixed prefix.
        Text("booking.example/${auth.slug ?: ""}", color = DraletraColors.muted, fontSize = 13.sp)
        // Рейтинг бізнесу — паказваем, калі ёсць водгукі.
        if (ratingCnt.intValue > 0) {
            // The row appears only when the review count is above zero, so a default 0.0 rating
            // with no reviews is never displayed.
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "★ ${fmtRating(ratingVal.doubleValue)} · ${ratingCnt.intValue} відгук(ів)",
                    color = Color(0xFFB8860B), fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(4.dp))
                RatingInfoIcon(RatingKind.Business, size = 15)
            }
        }
        Spacer(Modifier.height(14.dp))
        // A yellow card background marks the paused state, next to the yellow heading text below.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = DraletraRadius.lg,
            colors = CardDefaults.cardColors(containerColor = if (paused.value) DraletraColors.yellowBg else Color.White)
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (paused.value) "Бронювання призупинено" else "Бронювання працює",
                            color = if (paused.value) DraletraColors.yellowText else DraletraColors.textPrimary,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold
                        )
                        Text(
                            if (paused.value) "Клієнти не можуть записатись" else "Вимкніть, якщо захворіли чи у відпустці",
                            color = DraletraColors.muted, fontSize = 12.sp
                        )
                    }
                    // The switch below changes the paused state at once, before the request, and
                    // shows this spinner. The request helper receives the same paused and saving
                    // holders.
                    if (pauseSaving.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    // Перамыкальнік паказвае «працуе», г.зн. адваротнае паўзе.
                    Switch(
                        checked = !paused.value,
                        onCheckedChange = { working ->
                            paused.value = !working
                            pauseSaving.value = true
                            scope.launch { saveBookingsPaused(api, working, paused, pauseSaving) }
                        }
                    )
                }
                // The client-facing pause message field is only in the layout while paused, and it
                // animates in and out with the switch.
                AnimatedVisibility(visible = paused.value) {
                    PauseMessageField(scope, api, pauseMsg)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        SettingsSection(
            title = "🏢 Мій бізнес",
            expanded = bizExpanded.value,
            onToggle = { bizExpanded.value = !bizExpanded.value }
        ) {
            // The editable fields appear only after loading ends, so no blur save can run before
            // the baseline is set above (a failed load sets none, and blur saves then do nothing).
            if (loading.value) {
                // A spinner takes the place of the fields until the load ends, whether it
                // succeeded or failed.
                Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                }
            } else {
                // take(80) cuts longer input, pasted text included, to 80 characters. Any focus
                // loss calls the save, and the snapshot check makes a blur with no edit do
                // nothing.
                OutlinedTextField(
                    value = bizName.value,
                    onValueChange = { bizName.value = it.take(80) },
                    modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused) saveProfileFields() },
                    label = { Text("Назва бізнесу") },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // The address is capped at 200 characters and shares the same blur save, so
                // editing either field sends both.
                OutlinedTextField(
                    value = address.value,
                    onValueChange = { address.value = it.take(200) },
                    modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused) saveProfileFields() },
                    label = { Text("Адреса") },
                    singleLine = true
                )

                Spacer(Modifier.height(14.dp))
                Text("Аватар", color = DraletraColors.textSecondary, fontSize = 13.sp); Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { photoPicker.launch("image/*") }) { Text("Завантажити фото") }
                    // The delete option appears only while a photo URL is set.
                    if (photoUrl.value.isNotBlank()) TextButton(onClick = { scope.launch { deleteAvatar(api, auth, photoUrl) } }) { Text("Видалити фото", color = DraletraColors.red) }
                }
                Text("Або емодзі професії:", color = DraletraColors.muted, fontSize = 12.sp); Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    AvatarPickerContent(auth, scope, api, avatarEmoji)
                }
                // Errors from the load, the upload and the blur save all appear here, inside the
                // section. They are visible only while the section is expanded and loading has
                // ended.
                error.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                // While a save is running, "Збереження…" (Saving…) takes precedence over any
                // message. The text turns green only when a success message is set.
                if (saving.value || saveMsg.value != null) { Spacer(Modifier.height(8.dp)); Text(if (saving.value) "Збереження…" else saveMsg.value ?: "", color = if (saveMsg.value != null) DraletraColors.green else DraletraColors.muted, fontSize = 12.sp) }
            }
        }

        // The callback asks the parent to open the form editor. When the parent passes
        // formEditorOpen as true, the early return at the top takes over the screen.
        SpecialistSettingsBody({ onFormEditorOpenChanged(true) }, onSessionExpired)
        Spacer(Modifier.height(4.dp))
        // Each scope id is the value confirmDelete receives. Inside that lambda the name "scope"
        // is the delete scope string, not the coroutine scope. Exported business data is encoded
        // to UTF-8 bytes, and a completed deletion runs the logout callback.
        DeleteProfileSection(
            title = "Дані та видалення",
            scopes = listOf(
                DeleteScope(
                    "business_only",
                    "Лише бізнес-профіль (акаунт клієнта лишається)"
                ),
                DeleteScope(
                    "everything",
                    "Видалити все (бізнес + акаунт клієнта)"
                ),
            ),
            exportFilename = "draletra-business-data.json",
            expanded = deleteExpanded.value,
            onToggle = { deleteExpanded.value = !deleteExpanded.value },
            // Экспарт даных бізнесу ў JSON.
            exportData = { api.exportBusiness().toByteArray(Charsets.UTF_8) },
            requestDeleteCode = { api.requestDeleteCode(it) },
            confirmDelete = { code, scope -> api.confirmDelete(code, scope) },
            onDeleted = onLogout,
            // Экспарт кліентаў у Excel.
            exportClients = { api.exportClientsExcel() },
        )
        LegalSections()
        Spacer(Modifier.height(4.dp))
        // The button only opens the confirmation dialog. Logging out happens in the dialog's
        // confirm action.
        OutlinedButton(
            onClick = { showLogoutConfirm.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = DraletraRadius.xl,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = DraletraColors.red)
        ) { Text("Вийти") }
    }

    // Пацвярджэнне выхаду.
    if (showLogoutConfirm.value) {
        // Confirming closes the dialog before calling onLogout. Tapping outside or pressing cancel
        // only closes it.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            confirmButton = {
                TextButton(onClick = { showLogoutConfirm.value = false; onLogout() }) { Text("Вийти") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm.value = false }) { Text("Скасувати") }
            },
            title = { Text("Вийти з акаунту?") }
        )
    }
}

// Набор эмодзі для аватара бізнесу.
val BUSINESS_AVATARS = listOf(
    "\ud83d\udc87", "\u2702\ufe0f", "\ud83e\uddd4", "\ud83d\udc85", "\ud83d\udc84", "\ud83d\udc41\ufe0f",
    "\ud83e\ude92", "\ud83c\udfa8", "\ud83c\udf1e", "\ud83d\udd8b\ufe0f", "\ud83d\udc8e", "\ud83e\ude7a",
    "\ud83e\uddb7", "\ud83d\udc86", "\ud83e\uddd6", "\ud83e\udde0", "\ud83e\uddb4", "\ud83e\udd57",
    "\ud83d\udde3\ufe0f", "\ud83d\udc53", "\ud83d\udc3e", "\ud83c\udfcb\ufe0f", "\ud83e\uddd8", "\ud83d\udc83",
    "\ud83e\udd4b", "\ud83c\udfca", "\ud83d\ude97", "\ud83d\udede", "\u26a1", "\ud83e\uddfd", "\ud83d\udd27",
    "\ud83d\udd11", "\ud83d\udebf", "\ud83c\udfe0", "\ud83e\uddf9", "\ud83d\udee0\ufe0f", "\u2744\ufe0f",
    "\ud83e\ude9a", "\ud83e\udea1", "\ud83d\udda5\ufe0f", "\ud83d\udcf1", "\ud83d\udcda", "\ud83c\udf10",
    "\ud83c\udfb5", "\ud83d\udea6", "\ud83c\udfaf", "\ud83d\udcf7", "\ud83c\udfa5", "\ud83c\udfa4",
    "\ud83d\udc90", "\ud83d\udc15", "\ud83e\uddae", "\ud83c\udf70", "\u2696\ufe0f", "\ud83d\udcca",
    "\ud83d\udcbc"
)
