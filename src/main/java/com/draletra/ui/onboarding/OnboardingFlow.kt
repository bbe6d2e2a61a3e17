/*
 * Runs the signed-out flow as a small state machine held in `step`. Entry takes a phone and a
 * role, and an account lookup then chooses Login or Register. Register confirms the number by
 * polling a verify token and then sets a password, and Welcome hands off to client mode or the
 * owner screen. Phone, password, loading and error are state holders created once in
 * OnboardingFlow and passed down, so every step reads and writes the same values. While a
 * magic-link exchange runs, a spinner replaces the whole screen, and the restore and magic-error
 * dialogs are drawn over whichever step is showing.
 */
package com.draletra.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.draletra.R
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.data.auth.CredentialHelper
import com.draletra.ui.account.PHONE_RE
import com.draletra.ui.account.PwField
import com.draletra.ui.theme.DraletraColors
import com.draletra.ui.theme.DraletraRadius
import com.google.android.gms.auth.api.phone.SmsRetriever
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Вхід для всіх, хто ще не увійшов: телефон і роль → вхід за паролем або реєстрація
 * (підтвердження номера, пароль) → вітання. Також показує автовхід за magic-посиланням
 * і завершує реєстрацію за посиланням /cv/<token>.
 */
@Composable
fun OnboardingFlow(
    onClientMode: () -> Unit,
    onOwnerLaunched: () -> Unit,
    magicExchangeInProgress: Boolean,
    magicError: String?,
    onMagicErrorDismissed: () -> Unit,
    clientVerifyToken: String?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both storages are fetched once and kept across recompositions by remember.
    val store = remember { ClientStorage.get(context) }
    val auth = remember { AuthStorage.get(context) }
    var step by remember { mutableStateOf<Step>(Step.Entry) }
    // Starts from the stored phone. PhoneField turns a blank value into the "+380" prefix on first
    // composition.
    val phone = remember { mutableStateOf(store.phone) }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null role shows the restore dialog below. The login content receives this holder so it
    // can request that dialog.
    val pendingRestore = remember { mutableStateOf<Role?>(null) }
    // Kept apart from `error` because restoreProfileRequest writes a non-null String, and the
    // dialog hides it while it is blank.
    val restoreError = remember { mutableStateOf("") }

    // Посилання з листа веде одразу до підтвердження.
    LaunchedEffect(clientVerifyToken) {
        // Jumps to client registration with the current phone. RegisterStep seeds its own token
        // from the same value, so polling starts without the Telegram button being pressed.
        if (clientVerifyToken != null) step = Step.Register(phone.value, Role.CLIENT, isReset = false)
    }
    // Кожен крок починається без помилки; вхід — з паролем, збереженим для цього номера.
    LaunchedEffect(step) {
        // Clearing here means an error from one step never shows on the next.
        error.value = null
        // Only Login gets a prefilled password. Every other step, including a forgot-password
        // Register, starts with an empty one.
        password.value = (step as? Step.Login)?.prefillPassword ?: ""
    }
    // On Entry the handler is disabled, so system back falls through to the activity's default
    // handling.
    BackHandler(enabled = step != Step.Entry) { step = Step.Entry }

    // The early return also skips both dialogs below, so a pending magic error appears only after
    // the exchange ends.
    if (magicExchangeInProgress) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text("Вхід за посиланням…", color = DraletraColors.muted, fontSize = 14.sp)
        }
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Copying into `s` allows smart casts, which the delegated `step` property does not
        // support.
        when (val s = step) {
            // The callback runs only after EntryStep has validated the phone.
            Step.Entry -> EntryStep(phone, loading, error) { role ->
                error.value = null
                // Loading disables both role buttons until the lookup finishes.
                loading.value = true
                scope.launch {
                    try {
                        val r = DraletraApi.accountLookup(ClientStorage.BASE_URL, phone.value)
                        // A missing "exists" falls back to isSpecialist, so a number known only as
                        // a specialist still counts as existing.
                        val isSpecialist = r.optBoolean("isSpecialist", false)
                        // Only a client with no account registers. For example, a client lookup
                        // returning {} gives exists=false and goes to Register, while
                        // {"isSpecialist":true} goes to Login. The specialist role always goes to
                        // Login.
                        step = if (role == Role.CLIENT && !r.optBoolean("exists", isSpecialist)) {
                            Step.Register(phone.value, role, isReset = false)
                        } else {
                            // A saved credential is used only when its id equals the typed phone
                            // exactly.
                            val saved = CredentialHelper.loadPassword(context)?.takeIf { it.id == phone.value }?.password
                            Step.Login(phone.value, role, isSpecialist, saved)
                        }
                    } catch (e: Exception) {
                        // On failure the step stays at Entry and the message shows under the
                        // buttons.
                        error.value = e.message ?: "Помилка мережі"
                    }
                    // Runs after both success and failure because the catch does not rethrow.
                    loading.value = false
                }
            }
            is Step.Login -> PasswordLoginScreenContent(
                columnScope = this,
                role = s.role,
                noBusiness = s.role == Role.SPECIALIST && !s.isSpecialist,
                context = context,
                scope = scope,
                store = store,
                isSpecialistAccount = s.isSpecialist,
                auth = auth,
                onClientLoggedIn = onClientMode,
                onSpecialistLoggedIn = onOwnerLaunched,
                onForgotPassword = { step = Step.Register(phone.value, s.role, isReset = true) },
                onBack = { step = Step.Entry },
                phone = phone,
                loading = loading,
                password = password,
                error = error,
                pendingRestore = pendingRestore,
            )
            is Step.Register -> {
                // Welcome carries the role and isReset so it can pick its texts.
                RegisterStep(s, clientVerifyToken, phone, password) { step = Step.Welcome(s.role, s.isReset) }
                TextButton(onClick = { step = Step.Entry }) { Text("← Назад") }
            }
            is Step.Welcome -> WelcomeStep(s) {
                // Спеціаліст із сесією власника — у кабінет, інакше — клієнтом.
                if (s.role == Role.SPECIALIST && auth.isLoggedIn) onOwnerLaunched() else onClientMode()
            }
        }
    }

    // While a restore request runs, outside taps cannot close the dialog.
    pendingRestore.value?.let { role ->
        AlertDialog(
            onDismissRequest = { if (!loading.value) pendingRestore.value = null },
            title = { Text("Профіль видалено") },
            text = {
                Column {
                    Text("Профіль можна відновити протягом 60 днів після видалення. Відновити його?")
                    if (restoreError.value.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(restoreError.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !loading.value, onClick = {
                    restoreError.value = ""
                    loading.value = true
                    scope.launch {
                        // restoreProfileRequest clears loading itself and, on failure, fills
                        // restoreError. On success it calls the matching mode callback.
                        restoreProfileRequest(role, store, onClientMode, auth, onOwnerLaunched, phone, password, loading, restoreError)
                    }
                }) { Text("Відновити") }
            },
            dismissButton = { TextButton(onClick = { pendingRestore.value = null }) { Text("Скасувати") } },
        )
    }

    // The parent owns this message, and both ways of closing the dialog go through
    // onMagicErrorDismissed.
    magicError?.let {
        AlertDialog(
            onDismissRequest = onMagicErrorDismissed,
            text = { Text(it) },
            confirmButton = { TextButton(onClick = onMagicErrorDismissed) { Text("OK") } },
        )
    }
}

/**
 * Logo, phone field and the two role buttons. The phone is validated here before onRole is called.
 */
@Composable
private fun ColumnScope.EntryStep(
    phone: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    onRole: (Role) -> Unit,
) {
    AsyncImage(
        model = R.mipmap.ic_launcher,
        contentDescription = null,
        modifier = Modifier.size(84.dp).clip(DraletraRadius.xl),
    )
    Spacer(Modifier.height(14.dp))
    Text("Draletra", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = DraletraColors.textPrimary)
    Spacer(Modifier.height(4.dp))
    Text("Онлайн-запис до спеціалістів", fontSize = 14.sp, color = DraletraColors.muted)
    Spacer(Modifier.height(18.dp))
    // The stored value is always "+380" followed by up to nine digits.
    PhoneField(phone.value, enabled = !loading.value, onPhoneChange = { phone.value = it })
    Spacer(Modifier.height(16.dp))
    // Номер перевіряється до будь-якого запиту.
    val pick: (Role) -> Unit = { role ->
        if (!PHONE_RE.matches(phone.value)) error.value = "Телефон у форматі +380XXXXXXXXX" else onRole(role)
    }
    // Only the client button swaps its label for a spinner. The specialist button is just disabled
    // while loading.
    Button(
        onClick = { pick(Role.CLIENT) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = !loading.value,
        shape = DraletraRadius.xl,
    ) { LoadingButtonContent(loading, "Я клієнт") }
    Spacer(Modifier.height(10.dp))
    OutlinedButton(
        onClick = { pick(Role.SPECIALIST) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = !loading.value,
        shape = DraletraRadius.xl,
    ) { Text("Я спеціаліст", color = DraletraColors.textPrimary, fontWeight = FontWeight.SemiBold) }
    // Cleared by the flow whenever the step changes.
    error.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
    }
}

/** Підтвердження номера в Telegram (або SMS / посиланням /cv/), потім пароль. */
@Composable
private fun ColumnScope.RegisterStep(
    s: Step.Register,
    clientVerifyToken: String?,
    phone: MutableState<String>,
    password: MutableState<String>,
    onDone: () -> Unit,
) {
    // This step keeps its own loading and error, separate from the flow's, and its error is a
    // non-null String that stays hidden while blank.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { ClientStorage.get(context) }
    val base = ClientStorage.BASE_URL
    // Seeded once, when the step first composes. Setting it to null brings back the Telegram
    // button and stops polling.
    val token = remember { mutableStateOf(clientVerifyToken) }
    val verified = remember { mutableStateOf(false) }
    val fbIdToken = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Опитування кожні 2.5 с, доки номер не підтверджено.
    LaunchedEffect(token.value) {
        val t = token.value ?: return@LaunchedEffect
        while (!verified.value) {
            try {
                // Any other status, such as a pending one, leaves the loop polling.
                when (DraletraApi.clientVerifyCheck(base, t).optString("status")) {
                    "verified" -> verified.value = true
                    "expired", "not_found" -> {
                        error.value = "Підтвердження прострочене"
                        // Nulling the token ends polling and shows the start button again.
                        token.value = null
                        return@LaunchedEffect
                    }
                }
            } catch (_: Exception) { /* продовжуємо polling */ }
            // The delay is skipped once the number is verified, so the loop exits at once.
            if (!verified.value) delay(2500)
        }
    }

    // SMS User Consent: SMS із посиланням підтвердження дає той самий токен.
    val smsConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val msg = res.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        if (res.resultCode == Activity.RESULT_OK && msg != null) {
            // Matches "/v/" or "/cv/" followed by letters, digits, underscores or hyphens. Setting
            // the token restarts polling with the value from the SMS.
            Regex("/c?v/([\\w-]+)").find(msg)?.let { token.value = it.groupValues[1] }
        }
    }
    // The receiver lives as long as this step and is unregistered on dispose.
    DisposableEffect(Unit) {
        val receiver = SmsConsentReceiver(verified, smsConsent)
        // A null sender accepts a consent SMS from any number. Failures are ignored, and the
        // Telegram path still works.
        try { SmsRetriever.getClient(context).startSmsUserConsent(null) } catch (_: Exception) {}
        // The receiver is exported because the broadcast comes from Play services, and
        // SEND_PERMISSION limits which apps may send it.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }

    Text(if (s.isReset) "Новий пароль" else "Реєстрація", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = DraletraColors.textPrimary)
    Spacer(Modifier.height(4.dp))
    // A number that does not fully match PHONE_RE is not shown.
    if (PHONE_RE.matches(s.phone)) Text(s.phone, fontSize = 14.sp, color = DraletraColors.muted)
    Spacer(Modifier.height(18.dp))

    if (!verified.value) {
        Text(
            "Підтвердіть номер: натисніть посилання, яке надішле бот Draletra в Telegram.",
            fontSize = 13.sp, color = DraletraColors.textSecondary, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        if (token.value == null) {
            Button(
                onClick = {
                    error.value = ""
                    loading.value = true
                    scope.launch {
                        try {
                            // The response supplies both the token to poll and the link to open.
                            val r = DraletraApi.clientVerifyStart(base, phone.value)
                            // A blank token stays null, so the start button remains.
                            token.value = r.optString("verify_token").takeIf { it.isNotBlank() }
                            val url = r.optString("verify_url")
                            // If opening the link throws, the catch shows the message, but a token
                            // already set keeps polling.
                            if (url.isNotBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: Exception) {
                            error.value = e.message ?: "Помилка"
                        }
                        loading.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !loading.value,
                shape = DraletraRadius.xl,
            ) { LoadingButtonContent(loading, "Підтвердити в Telegram") }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Очікуємо підтвердження…", color = DraletraColors.muted, fontSize = 13.sp)
            }
        }
    } else {
        // After verification only the password form is shown.
        Text("Номер підтверджено ✓", color = DraletraColors.green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        PwField(password.value, "Пароль (мін. 6)", enabled = !loading.value) { password.value = it }
        Spacer(Modifier.height(16.dp))
        // Six characters pass and five are rejected before any request is made.
        Button(
            onClick = {
                if (password.value.length < 6) { error.value = "Пароль мінімум 6 символів"; return@Button }
                error.value = ""
                loading.value = true
                scope.launch { registerClientRequest(store, context, onDone, fbIdToken, password, token, phone, loading, error) }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !loading.value,
            shape = DraletraRadius.xl,
        ) { LoadingButtonContent(loading, "Зберегти пароль") }
    }
    // Shared by both phases, so a polling expiry or a password error shows in the same place.
    if (error.value.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(error.value, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * The title depends on isReset and the subtitle on the role. onStart chooses where to go.
 */
@Composable
private fun ColumnScope.WelcomeStep(s: Step.Welcome, onStart: () -> Unit) {
    Spacer(Modifier.height(40.dp))
    Text("🎉", fontSize = 48.sp)
    Spacer(Modifier.height(12.dp))
    Text(
        if (s.isReset) "Пароль змінено" else "Вітаємо в Draletra!",
        fontSize = 26.sp, fontWeight = FontWeight.Bold, color = DraletraColors.textPrimary, textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        if (s.role == Role.CLIENT) "Додавайте своїх спеціалістів і записуйтесь онлайн." else "Ваш кабінет готовий.",
        fontSize = 14.sp, color = DraletraColors.muted, textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(24.dp))
    Button(onClick = onStart, modifier = Modifier.fillMaxWidth().height(52.dp), shape = DraletraRadius.xl) {
        Text("Почати", fontWeight = FontWeight.SemiBold)
    }
}

/** Напис кнопки або індикатор, поки йде запит. */
@Composable
internal fun LoadingButtonContent(loading: MutableState<Boolean>, label: String) {
    // The white spinner replaces the label while the request runs, so the button keeps its height.
    if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    else Text(label, fontWeight = FontWeight.SemiBold)
}
