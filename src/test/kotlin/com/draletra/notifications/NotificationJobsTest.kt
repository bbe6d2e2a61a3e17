/*
 * Robolectric tests that walk each notification job from start to finish: push tokens reaching the
 * server for owner and client, new-booking pushes and the background poll, client booking events,
 * reminder actions, owner alerts with the referral push, and channel and permission set-up. Each
 * test builds its state with NotifFx helpers, such as an owner and a client booking on the server.
 * It then hands one captured push payload to deliver, reads the posted notification back by its id
 * and taps the content or action intent. Each tap is checked for the app mode and the pending
 * booking, sanction or client-booking key it carries. Server effects of background work are read
 * inside waitFor conditions, which poll until they hold. Tests that create MainActivity first set
 * up the stored session and device token, because start-up acts on whatever is stored at that
 * moment.
 */
package com.draletra.notifications

import android.Manifest
import android.app.NotificationManager
import android.media.AudioAttributes
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.draletra.MainActivity
import com.draletra.PendingBookingOpen
import com.draletra.PendingSanctionOpen
import com.draletra.data.auth.ClientStorage
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Issue 11, one test per job. */
@RunWith(AndroidJUnit4::class)
class NotificationJobsTest : NotifFx() {

    @Test fun job1_newTokenIsRegisteredForOwnerAndClient() {
        val o = owner("t1")                       // onNewToken while the owner is logged in
        // The business entry is looked up by the owner's slug, and `!!` makes a missing entry fail
        // with a NullPointerException rather than an assertion.
        assertTrue("t1" in st.businesses[o.slug]!!.fcm)
        clientBooking(o, "t2")                    // onNewToken on the client's device
        // The client's account id is not known here, so any account that holds the token passes.
        assertTrue(st.accounts.values.any { "t2" in it.fcm })

        // login: the app starts with the owner's session, links his client profile and registers
        // the device's token for both; logout (as the sign-out does) unregisters both
        relogin(o); ClientStorage.get(ctx).clear()
        // The token is set before the activity is created so that the registration run at start-up
        // sends this token and not an earlier one.
        deviceToken("t3")
        Robolectric.buildActivity(MainActivity::class.java).create()
        // Registration runs off the test thread, so the condition is polled. The client id is read
        // inside it because the storage was cleared just before, and only the linking done at
        // start-up fills the id again.
        waitFor { "t3" in st.businesses[o.slug]!!.fcm && "t3" in st.account(ClientStorage.get(ctx).clientId)!!.fcm }
        // The linked id is kept so the client account can still be checked after unregistering.
        val cid = ClientStorage.get(ctx).clientId
        FcmRegistrar.unregister(ctx); FcmRegistrar.unregisterClient(ctx)
        // Both sides are checked: the business must lose this token, and the client's account must
        // end with no tokens at all.
        waitFor { "t3" !in st.businesses[o.slug]!!.fcm && st.account(cid)!!.fcm.isEmpty() }
    }

    @Test fun job2_newBookingPushAndPollOpenThePlanOnTheBooking() {
        val o = owner()
        val (_, id) = clientBooking(o)
        // `single` fails on zero or several matching pushes, so exactly one owner push per new
        // booking is part of the check.
        deliver(pushes("own").single { it.getString("type") == "new_booking" })
        val n = nm.getNotification(NotificationHelper.NOTIF_NEW_BOOKINGS)
        assertEquals("🆕 Новий запис", title(n))
        val a = tap(n.contentIntent)
        assertEquals("business", a.appMode)
        // The tap must carry the booking's date (the fixture's tomorrow) and its id, which is how
        // the plan is told which booking to open.
        assertEquals(PendingBookingOpen(LocalDate.parse(tomorrow), id), a.pendingBookingOpen)

        // the 15-minute poll: scheduled at start for a logged-in owner, it finds the booking
        manager.cancelAll()
        // A cursor of zero makes the poll treat the booking as unseen; the test later checks that
        // the poll moved the cursor forward.
        relogin(o); o.auth.lastNotificationCheckMs = 0L
        Robolectric.buildActivity(MainActivity::class.java).create()
        // The poll is found by its unique work name; exactly one unfinished entry shows that
        // start-up enqueued it once.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("draletra_polling_backup").get()
        assertFalse(work.single().state.isFinished)
        assertEquals(WorkInfo.State.SUCCEEDED, poll())
        val p = nm.getNotification(NotificationHelper.NOTIF_NEW_BOOKINGS)
        // The poll's text gives the time, name and phone with no date, unlike the push text
        // checked in NotificationRulesTest.
        assertEquals("11:00 Оля +380671234567", text(p))
        assertTrue(o.auth.lastNotificationCheckMs > 0)
        assertEquals(PendingBookingOpen(LocalDate.parse(tomorrow), id), tap(p.contentIntent).pendingBookingOpen)
    }

    @Test fun job3_clientEventOpensTheBookingInTheBookingsTab() {
        val o = owner()
        val (_, id) = clientBooking(o)
        deliver(pushes("cli").single { it.getString("event") == "created" })
        // Client event notifications use 3000 plus the booking id's last three digits, so booking
        // 1042 posts as 3042 and later events for it replace earlier ones.
        val n = nm.getNotification((3000 + id % 1000).toInt())
        assertEquals("📅 Запис створено", title(n))
        val a = tap(n.contentIntent)
        assertEquals("client", a.appMode)
        assertTrue(a.openClientBookings)
        // The key joins the slug and the booking id with `#`.
        assertEquals("${o.slug}#$id", a.openClientBookingKey)
    }

    @Test fun job4_reminderActions() {
        val o = owner()
        val (_, id) = clientBooking(o)
        // The client's single created push is reused with its event switched to reminder, so it
        // carries a real slug and booking id.
        deliver(pushes("cli").single().put("event", "reminder"))
        val nid = NotificationHelper.reminderNotifId(id)
        val n = nm.getNotification(nid)
        assertEquals("🔔 Нагадування про запис", title(n))
        assertEquals(listOf("✅ Вчасно", "🕐 Запізнюсь", "🚫 Не прийду"), n.actions.map { it.title.toString() })
        assertEquals("${o.slug}#$id", tap(n.contentIntent).openClientBookingKey)
        // The late and cancel actions open the app with `#late` or `#cancel` added to the key,
        // while the on-time action at index 0 is sent without opening the app.
        assertEquals("${o.slug}#$id#late", tap(n.actions[1].actionIntent).openClientBookingKey)
        assertEquals("${o.slug}#$id#cancel", tap(n.actions[2].actionIntent).openClientBookingKey)
        n.actions[0].actionIntent.send()
        // The on-time answer is handled in the background: the server's eta becomes on_time and
        // the same notification id is reposted with a confirmation title and text.
        waitFor { st.bookings[id]!!.eta == "on_time" && title(nm.getNotification(nid)) == "✓ Відповідь надіслана" }
        assertEquals("Студія Лана: ви повідомили — будете вчасно 👍", text(nm.getNotification(nid)))
    }

    @Test fun job5_masterAlertsAndReferral() {
        val o = owner()
        val (api, id) = clientBooking(o)
        // Setting the eta to late by 15 minutes is what makes the server push an eta_late alert to
        // the owner.
        runBlocking { api.setEta(o.slug, id, "late", 15) }
        deliver(pushes("own").single { it.optString("action") == "eta_late" })
        // Late alerts use 8000 plus the last three digits of the booking id.
        val late = nm.getNotification((8000 + id % 1000).toInt())
        assertEquals("Клієнт запізнюється", title(late))
        // The late alert fills pendingHighlightOpen rather than pendingBookingOpen.
        assertEquals(PendingBookingOpen(LocalDate.parse(tomorrow), id), tap(late.contentIntent).pendingHighlightOpen)

        runBlocking { api.cancelBooking(o.slug, id) }
        deliver(pushes("own").single { it.optString("action") == "cancel" })
        // The cancel alert is found by its title; its tap carries only the date, for the sanction
        // view.
        val a = tap(byTitle("Клієнт скасував запис").contentIntent)
        assertEquals("business", a.appMode)
        assertEquals(PendingSanctionOpen(LocalDate.parse(tomorrow)), a.pendingSanctionOpen)

        deliver(mapOf("type" to "master_alert", "title" to "Відгук", "text" to "Новий відгук"))
        // A generic master_alert with its own title and text posts under id 1002 and opens
        // business mode.
        assertEquals("business", tap(nm.getNotification(1002).contentIntent).appMode)

        deliver(mapOf("type" to "referral_joined"))
        val r = nm.getNotification(4200)
        assertEquals("🎉 Ваш спеціаліст приєднався!", title(r))
        val c = tap(r.contentIntent)
        assertEquals("client", c.appMode)
        assertFalse(c.openClientBookings)     // the joined business is on the Контакти tab
    }

    @Test fun job6_channelsExistAndPermissionIsAsked() {
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val m = manager
        // Creating MainActivity sets up the channels; the alarms channel must use alarm audio
        // usage.
        assertEquals(AudioAttributes.USAGE_ALARM, m.getNotificationChannel(NotificationHelper.CHANNEL_ALARMS).audioAttributes.usage)
        assertNotNull(m.getNotificationChannel(NotificationHelper.CHANNEL_REMINDERS))
        // Start-up requests exactly one runtime permission, POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }
}
