package com.draletra.notifications

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.draletra.MainActivity
import com.draletra.clients.Owner
import com.draletra.data.api.ClientApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.stubs.StubServer
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Pushes delivered as FCM does (DraletraFcmService built by Robolectric), taps, the poll; server in-process. */
abstract class NotifFx {
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val manager: NotificationManager get() = ctx.getSystemService(NotificationManager::class.java)!!
    val nm get() = shadowOf(manager)
    internal val st get() = StubServer.st
    val tomorrow: String = LocalDate.now().plusDays(1).toString()

    @Before fun fx() {
        StubServer.start(); StubServer.reset()
        AuthStorage.get(ctx).clear(); ClientStorage.get(ctx).clear()
    }

    fun svc(): DraletraFcmService = Robolectric.buildService(DraletraFcmService::class.java).create().get()
    fun deliver(data: Map<String, String>) = svc().onMessageReceived(RemoteMessage.Builder("x@fcm").setData(data).build())
    fun deliver(o: JSONObject) = deliver(o.keys().asSequence().associateWith { o.getString(it) })

    /** The data messages the server pushed to [token], oldest first. */
    fun pushes(token: String) = StubServer.log().filter { it.startsWith("push $token: ") }.map { JSONObject(it.substringAfter(": ")) }

    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!runCatching(cond).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30)
        }
    }

    /** A logged-in owner whose device token [tok] the server holds (registered by onNewToken). */
    fun owner(tok: String = "own"): Owner = Owner().also {
        session = it.auth.token
        svc().onNewToken(tok)
        waitFor { tok in st.businesses[it.slug]!!.fcm }
    }

    private var session: String? = null

    /** The owner's session back in AuthStorage (after [clientBooking] left it). */
    fun relogin(o: Owner) { o.auth.baseUrl = o.base; o.auth.slug = o.slug; o.auth.token = session }

    /** This device's client (no owner session) with token [tok], and a booking of his tomorrow at the owner's. */
    fun clientBooking(o: Owner, tok: String = "cli"): Pair<ClientApi, Long> {
        val cid = runBlocking { ClientApi(o.base).register() }
        ClientStorage.get(ctx).clientId = cid
        AuthStorage.get(ctx).clear()
        svc().onNewToken(tok)
        waitFor { tok in st.account(cid)!!.fcm }
        val api = ClientApi(o.base, cid)
        val id = runBlocking { api.book(o.slug, tomorrow, "11:00", mapOf("name" to "Оля", "phone" to "+380671234567", "purpose" to "Стрижка")) }.getLong("id")
        return api to id
    }

    /**
     * A token this device already holds, as Play services would have issued it (none comes here):
     * put in Firebase's own token store, so FirebaseMessaging.getToken() completes with it.
     */
    fun deviceToken(t: String) {
        val fm = FirebaseMessaging::class.java
        fm.getDeclaredMethod("clearStoreForTest").apply { isAccessible = true }.invoke(null)
        val store = fm.getDeclaredMethod("getStore", Context::class.java).apply { isAccessible = true }.invoke(null, ctx)
        store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", FirebaseApp.getInstance().options.gcmSenderId, t, "1")
    }

    fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    fun byTitle(t: String) = nm.allNotifications.single { title(it) == t }

    /** A tap: the PendingIntent is sent and MainActivity is created from the intent it started. */
    fun tap(pi: PendingIntent): MainActivity {
        pi.send()
        val started = shadowOf(ctx).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, started).create().get()
    }

    /** One run of the background poll, through WorkManager as the periodic work runs it. */
    fun poll(): WorkInfo.State {
        val wm = WorkManager.getInstance(ctx)
        val req = OneTimeWorkRequestBuilder<BookingPollingWorker>().build()
        wm.enqueue(req)
        waitFor { wm.getWorkInfoById(req.id).get()!!.let { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }
        return wm.getWorkInfoById(req.id).get()!!.state
    }
}
