/*
 * The activity is the app's single entry point. It restores the owner session and the saved app
 * mode, reads notification extras and deep links from launch and new intents, and turns them into
 * Compose state that picks the top-level screen. Observable fields are written by the intent
 * handlers and by network coroutines, then read inside setContent, so changing one recomposes the
 * tree into business setup, client scaffold, owner scaffold or onboarding. The pending-open fields
 * are one-shot requests that screens clear through their consume callbacks. Each path that logs
 * the owner in repeats the same steps: push registration, polling schedule, then client profile
 * linking.
 */
package com.draletra

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.draletra.data.api.ApiCache
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.notifications.BookingPollingScheduler
import com.draletra.notifications.FcmRegistrar
import com.draletra.notifications.NotificationHelper
import com.draletra.ui.account.BusinessSetupScreen
import com.draletra.ui.client.ClientScaffold
import com.draletra.ui.main.MainScaffold
import com.draletra.ui.onboarding.OnboardingFlow
import com.draletra.ui.theme.DraletraTheme
import java.time.LocalDate
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. The callback is empty, so the user's answer is not acted on
     * here.
     */
    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Set from notification extras (date plus booking id) and passed to MainScaffold, which resets
     * it to null through onPendingBookingConsumed after opening the booking.
     */
    var pendingBookingOpen by mutableStateOf<PendingBookingOpen?>(null)
    var pendingSanctionOpen by mutableStateOf<PendingSanctionOpen?>(null)
    /**
     * Reuses the PendingBookingOpen type, holding the highlight id and date instead of a booking
     * id.
     */
    var pendingHighlightOpen by mutableStateOf<PendingBookingOpen?>(null)
    var loggedIn by mutableStateOf(false)
    /**
     * Mirrors ClientStorage.mode. The UI only tests it against "client", so any other value shows
     * the business side.
     */
    var appMode by mutableStateOf("business")
    /**
     * One-shot flag for ClientScaffold to open its bookings tab. It is paired with
     * openClientBookingKey, formatted as "slug#id" or "slug#id#action".
     */
    var openClientBookings by mutableStateOf(false)
    var openClientBookingKey by mutableStateOf<String?>(null)
    /**
     * True while the magic-link exchange coroutine runs. Both it and magicError are handed to
     * OnboardingFlow.
     */
    var magicExchangeInProgress by mutableStateOf(false)
    var magicError by mutableStateOf<String?>(null)
    // Deep-link подтверждения email клиента: /cv/<token>
    var clientVerifyToken by mutableStateOf<String?>(null)
    // Владелец из client-режима заполняет анкету нового бизнеса.
    var creatingBusiness by mutableStateOf(false)
    /**
     * One-shot flag telling whichever scaffold opens next to start on its profile screen. Each
     * scaffold clears it through its consume callback.
     */
    var startOnProfile by mutableStateOf(false)

    /**
     * The intent handlers run before loggedIn and appMode are read. A notification's mode is
     * therefore already in ClientStorage when it is read below. The magic-link coroutine sets
     * loggedIn and appMode itself when it finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val auth = AuthStorage.get(this)
        NotificationHelper.ensureChannels(this)
        maybeAskNotificationPermission()
        readNotificationIntent(intent)
        tryHandleMagicLink(intent)
        tryHandleClientVerifyLink(intent)
        loggedIn = auth.isLoggedIn
        if (loggedIn) {
            FcmRegistrar.register(this)
            BookingPollingScheduler.schedule(this)
        }
        val clientStorage = ClientStorage.get(this)
        // Read back from storage after readNotificationIntent, which may have just written it, so
        // a mode requested by a notification is not overwritten.
        appMode = clientStorage.mode
        if (loggedIn) linkClientProfile()

        // Полный выход: FCM-токены + локальные данные + кэш + polling.
        // viewModelStore сбрасывается => ViewModel'и навигации и всех экранов
        // пересоздаются с чистым состоянием, следующий вошедший не унаследует экран.
        val fullSignOut: () -> Unit = {
            FcmRegistrar.unregister(this)
            FcmRegistrar.unregisterClient(this)
            auth.clear()
            clientStorage.clear()
            ApiCache.clear()
            BookingPollingScheduler.cancel(this)
            viewModelStore.clear()
            appMode = "business"
            loggedIn = false
        }

        // Проверяем сохранённый токен владельца. Выходим, только если сервер
        // ответил, что токен недействителен; при ошибках сессию сохраняем.
        if (loggedIn) {
            lifecycleScope.launch {
                val stillValid = try {
                    // A NullPointerException from the !! assertions lands in the catch below as
                    // well, so it also keeps the session.
                    DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token).check()
                } catch (_: Exception) {
                    true // при любой неопределённости не выкидываем
                }
                // Only an explicit false from the server signs out. Network errors and exceptions
                // count as still valid.
                if (!stillValid) fullSignOut()
            }
        }
        setContent {
            DraletraTheme {
                // Client mode needs either a stored client id or an owner session. With mode
                // "client", no clientId and loggedIn false, the tree falls through to
                // OnboardingFlow.
                val clientModeActive = appMode == "client" && (clientStorage.clientId != null || loggedIn)
                // Владелец из client-режима заполняет анкету бизнеса.
                if (creatingBusiness) {
                    // Checked before any mode, so the setup form stays on screen whatever appMode
                    // holds. onCreated sets loggedIn directly, without rereading AuthStorage, and
                    // switches both storage and state to business mode.
                    BusinessSetupScreen(
                        onCreated = {
                            loggedIn = true
                            FcmRegistrar.register(this@MainActivity)
                            BookingPollingScheduler.schedule(this@MainActivity)
                            linkClientProfile()
                            clientStorage.mode = "business"
                            appMode = "business"
                            creatingBusiness = false
                        },
                        onBack = { creatingBusiness = false },
                    )
                } else if (clientModeActive) {
                    // onGoBusiness — переключение на бизнес-вкладки.
                    ClientScaffold(
                        onGoBusiness = {
                            // Logged-in client + зарегистрированный business → разрешаем.
                            // Anonymous client (без owner token) → onboarding с формой регистрации.
                            if (!loggedIn && AuthStorage.get(this@MainActivity).isLoggedIn) {
                                // Runs only when the activity still shows logged out but
                                // AuthStorage already holds an owner token. If no token exists,
                                // loggedIn stays false, the mode becomes business, and the tree
                                // shows OnboardingFlow instead of MainScaffold.
                                loggedIn = true
                                FcmRegistrar.register(this@MainActivity)
                                BookingPollingScheduler.schedule(this@MainActivity)
                                linkClientProfile()
                            }
                            // Profile only when the owner side opens; onboarding must not leave it set.
                            startOnProfile = loggedIn
                            clientStorage.mode = "business"
                            appMode = clientStorage.mode
                        },
                        onLogout = fullSignOut,
                        onCreateBusiness = { creatingBusiness = true },
                        openBookingsTab = openClientBookings,
                        onBookingsTabOpened = { openClientBookings = false },
                        openBookingKey = openClientBookingKey,
                        onBookingKeyOpened = { openClientBookingKey = null },
                        startOnProfile = startOnProfile,
                        onStartOnProfileConsumed = { startOnProfile = false },
                    )
                } else if (loggedIn) {
                    // Receives the three pending notification requests together with their consume
                    // callbacks. fullSignOut is used both for logout and for deletion of the
                    // business.
                    MainScaffold(
                        onLogout = fullSignOut,
                        onBusinessDeleted = fullSignOut,
                        pendingBooking = pendingBookingOpen,
                        onPendingBookingConsumed = { pendingBookingOpen = null },
                        pendingSanction = pendingSanctionOpen,
                        onPendingSanctionConsumed = { pendingSanctionOpen = null },
                        pendingHighlight = pendingHighlightOpen,
                        onPendingHighlightConsumed = { pendingHighlightOpen = null },
                        onSwitchToClient = {
                            startOnProfile = true
                            clientStorage.mode = "client"
                            appMode = clientStorage.mode
                        },
                        startOnProfile = startOnProfile,
                        onStartConsumed = { startOnProfile = false },
                    )
                } else {
                    // onClientMode — юзер явно выбрал «я клиент» в onboarding'е,
                    // переключаемся в client-режим.
                    // onOwnerLaunched — владелец вошёл (есть owner token), пускаем
                    // в обычный MainScaffold.
                    OnboardingFlow(
                        onClientMode = {
                            clientStorage.mode = "client"
                            appMode = "client"
                            // Если на устройстве уже был logged-in владелец
                            // (switch из бизнес-режима в клиент), token не
                            // стираем — просто продолжаем client-юзером.
                            loggedIn = AuthStorage.get(this@MainActivity).isLoggedIn
                            // FCM-токен клиента сразу на сервер: без owner-сессии
                            // linkClientProfile не зовётся.
                            FcmRegistrar.registerClient(this@MainActivity)
                            if (loggedIn) {
                                // Owner push registration, polling and profile linking run only
                                // when a stored owner token survived the switch. The client push
                                // token was already registered just above, regardless of login.
                                FcmRegistrar.register(this@MainActivity)
                                BookingPollingScheduler.schedule(this@MainActivity)
                                linkClientProfile()
                            }
                            clientVerifyToken = null
                        },
                        onOwnerLaunched = {
                            loggedIn = true
                            clientStorage.mode = "business"
                            appMode = "business"
                            FcmRegistrar.register(this@MainActivity)
                            BookingPollingScheduler.schedule(this@MainActivity)
                            linkClientProfile()
                            clientVerifyToken = null
                        },
                        magicExchangeInProgress = magicExchangeInProgress,
                        magicError = magicError,
                        onMagicErrorDismissed = { magicError = null },
                        clientVerifyToken = clientVerifyToken,
                    )
                }
            }
        }
    }

    /**
     * Fetches the client record tied to the owner's session and copies it into ClientStorage.
     * Without an owner login it returns before any network call. A missing or blank client_id ends
     * the coroutine without touching storage or registering client push. Profile fields are
     * overwritten only when the id differs from the stored one; for the same id they are left as
     * stored. Every exception, including those from the !! assertions, is swallowed.
     */
    fun linkClientProfile() {
        val auth = AuthStorage.get(this)
        if (!auth.isLoggedIn) return
        val storage = ClientStorage.get(this)
        lifecycleScope.launch {
            try {
                val api = DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token)
                val resp = api.myAppClient()
                // optString falls back to "" when the key is absent, and the isBlank check below
                // treats that like an empty id.
                val cid = resp.optString("client_id", "")
                if (cid.isBlank()) return@launch
                if (storage.clientId != cid) {
                    storage.clientId = cid
                    storage.name = resp.optString("name", "")
                    storage.phone = resp.optString("phone", "")
                    storage.birthday = resp.optString("birthday", "")
                    storage.avatar = resp.optString("avatar", "")
                }
                // После линковки регистрируем FCM-токен клиента на сервере.
                FcmRegistrar.registerClient(this@MainActivity)
            } catch (_: Exception) {
                // Тихо игнорируем ошибки.
            }
        }
    }

    /**
     * setIntent makes getIntent return the new intent, so a later recreation sees this one with
     * its handled extras and data already removed. loggedIn is not reread here; the magic-link
     * handler sets it on success.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readNotificationIntent(intent)
        tryHandleMagicLink(intent)
        tryHandleClientVerifyLink(intent)
    }

    // /cv/<token> — клиент нажал «Подтвердить» в письме.
    private fun tryHandleClientVerifyLink(intent: Intent?) {
        // Only a link to the expected host whose first path segment is "cv" counts. For example,
        // path /cv/abc gives segments ["cv", "abc"] and the token "abc". Any further segments are
        // ignored.
        val uri = intent?.data ?: return
        if (uri.host != "appointments.example") return
        val segments = uri.pathSegments
        if (segments.size < 2) return
        if (segments[0] != "cv") return
        // Not consumed here; OnboardingFlow receives it, and both onboarding exits reset it to
        // null.
        clientVerifyToken = segments[1]
    }

    private fun tryHandleMagicLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // /m/<token>
        if (uri.host != "appointments.example") return
        // Same shape as the verify link, but with the "m" segment. For example, /m/xyz yields the
        // token "xyz".
        val segments = uri.pathSegments
        if (segments.size < 2) return
        if (segments[0] != "m") return
        val token = segments[1]
        // The link is used once: a recreation (e.g. rotation) must not exchange it again.
        intent?.setData(null)
        // The shared base URL constant is used because no owner session, and so no stored base
        // URL, may exist yet.
        val baseUrl = ClientStorage.BASE_URL
        val auth = AuthStorage.get(this)
        magicExchangeInProgress = true
        magicError = null
        // The flag is raised and the previous error cleared before the coroutine starts, so
        // onboarding can show progress at once.
        lifecycleScope.launch {
            try {
                val resp = DraletraApi.exchangeMagicToken(baseUrl, token)
                val authToken = resp.optString("auth_token", "")
                val slug = resp.optString("slug", "")
                val businessName = resp.optString("business_name", "")
                // A response lacking either value is turned into an exception so that it takes the
                // same error path as a network failure.
                if (authToken.isBlank() || slug.isBlank()) {
                    throw RuntimeException("Сервер не повернув токен")
                }
                auth.baseUrl = baseUrl
                auth.slug = slug
                auth.token = authToken
                // A blank business name is stored as null rather than as an empty string.
                auth.businessName = businessName.takeIf { it.isNotBlank() }
                // Starts the stored notification-check time at the moment of login.
                auth.lastNotificationCheckMs = System.currentTimeMillis()
                magicExchangeInProgress = false
                // The owner logged in by link: the business side opens even from client mode.
                ClientStorage.get(this@MainActivity).mode = "business"
                appMode = "business"
                loggedIn = true
                FcmRegistrar.register(this@MainActivity)
                BookingPollingScheduler.schedule(this@MainActivity)
                linkClientProfile()
            } catch (e: Exception) {
                magicExchangeInProgress = false
                // When the exception has no message, the prefix is shown with an empty suffix.
                magicError = "Помилка автовходу: ${e.message ?: ""}"
            }
        }
    }

    /**
     * Each extras group is removed once read, so a recreation or repeated call does not reopen the
     * same target. A group's extras are removed even when its date fails to parse, and such an
     * entry is dropped silently.
     */
    private fun readNotificationIntent(intent: Intent?) {
        if (intent == null) return
        // Deep-link в client mode из booking-пуша.
        intent.getStringExtra(NotificationHelper.EXTRA_OPEN_MODE)?.let {
            val store = ClientStorage.get(this)
            // Any value other than "client" maps to business mode. The bookings tab opens only
            // for a booking (below).
            store.mode = if (it == "client") "client"
                else "business"
            appMode = store.mode
            intent.removeExtra(NotificationHelper.EXTRA_OPEN_MODE)
        }
        // Полноценный client booking deep-link — открываем BookingDetailScreen.
        val cbId = intent.getLongExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_ID, -1L)
        val cbSlug = intent.getStringExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_SLUG)
        val cbAction = intent.getStringExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_ACTION)
        if (cbId > 0 && !cbSlug.isNullOrBlank()) {
            openClientBookingKey = "$cbSlug#$cbId" + if (!cbAction.isNullOrBlank()) "#$cbAction" else ""
            openClientBookings = true
            intent.removeExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_ID)
            intent.removeExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_SLUG)
            intent.removeExtra(NotificationHelper.EXTRA_CLIENT_BOOKING_ACTION)
        }
        // Owner booking deep link. The date must be an ISO yyyy-MM-dd string for LocalDate.parse.
        val id = intent.getLongExtra(NotificationHelper.EXTRA_BOOKING_ID, -1L)
        val dateStr = intent.getStringExtra(NotificationHelper.EXTRA_BOOKING_DATE)
        if (id > 0 && !dateStr.isNullOrBlank()) {
            try {
                val date = LocalDate.parse(dateStr)
                pendingBookingOpen = PendingBookingOpen(date, id)
            } catch (e: Exception) { /* ignore parse error */ }
            intent.removeExtra(NotificationHelper.EXTRA_BOOKING_ID)
            intent.removeExtra(NotificationHelper.EXTRA_BOOKING_DATE)
        }
        // Sanction links carry only a date, with no id.
        val sanDate = intent.getStringExtra(NotificationHelper.EXTRA_SANCTION_DATE)
        if (!sanDate.isNullOrBlank()) {
            try {
                val date = LocalDate.parse(sanDate)
                pendingSanctionOpen = PendingSanctionOpen(date)
            } catch (e: Exception) { /* ignore parse error */ }
            intent.removeExtra(NotificationHelper.EXTRA_SANCTION_DATE)
        }
        // The highlight needs both a positive id and a parseable date, just like a booking.
        val hlId = intent.getLongExtra(NotificationHelper.EXTRA_HIGHLIGHT_ID, -1L)
        val hlDate = intent.getStringExtra(NotificationHelper.EXTRA_HIGHLIGHT_DATE)
        if (hlId > 0 && !hlDate.isNullOrBlank()) {
            try {
                val date = LocalDate.parse(hlDate)
                pendingHighlightOpen = PendingBookingOpen(date, hlId)
            } catch (e: Exception) { /* ignore parse error */ }
            intent.removeExtra(NotificationHelper.EXTRA_HIGHLIGHT_ID)
            intent.removeExtra(NotificationHelper.EXTRA_HIGHLIGHT_DATE)
        }
    }

    private fun maybeAskNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request repeats on
        // every onCreate while the permission is still not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
