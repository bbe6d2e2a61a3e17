/*
 * Builds and posts every notification for both sides of the booking app: loud alarm-channel alerts
 * for the business and reminder or event notifications for clients. Each public show function
 * first calls ensureChannels, then builds an Intent to MainActivity whose extras say which mode
 * and which booking to open, wraps it in a PendingIntent, and posts the result through
 * NotificationManagerCompat. Notification ids and request codes are derived from fixed bases plus
 * the booking id modulo 1000. Repeated calls with the same id therefore replace a notification
 * rather than stacking it. Reminders also get action buttons; the "on time" button carries the
 * reminder's id so showReminderConfirmation can replace that reminder in place.
 */
package com.draletra.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.draletra.MainActivity
import com.draletra.R

object NotificationHelper {
    // Канал з AudioAttributes USAGE_ALARM для гучних сповіщень
    const val CHANNEL_ALARMS    = "draletra_alarms_v2"
    const val CHANNEL_REMINDERS = "draletra_reminders_v1"  // для клієнтських напоминань зі статус-кнопками

    /**
     * Used both as the notification id and as the PendingIntent request code, so each new-bookings
     * call replaces the previous one.
     */
    const val NOTIF_NEW_BOOKINGS = 1001

    // Назва бізнесу
    const val EXTRA_BIZ      = "extra_biz"

    // Intent extras
    const val EXTRA_OPEN_MODE          = "extra_open_mode"        // "business" або "client"
    /**
     * Set by showClientLate so the business screen can highlight the late booking on its date.
     */
    const val EXTRA_HIGHLIGHT_ID       = "extra_highlight_id"
    const val EXTRA_HIGHLIGHT_DATE     = "extra_highlight_date"
    /**
     * Set only by showCancelSanction.
     */
    const val EXTRA_SANCTION_DATE      = "extra_sanction_date"
    // Клієнтський вхід: клік на нагадування → конкретна картка запису
    const val EXTRA_CLIENT_BOOKING_ID     = "extra_client_booking_id"
    const val EXTRA_CLIENT_BOOKING_SLUG   = "extra_client_booking_slug"
    /**
     * Set only by showNewBookings, and only for a positive id.
     */
    const val EXTRA_BOOKING_ID             = "extra_booking_id"
    const val EXTRA_BOOKING_DATE           = "extra_booking_date"      // дата для firstBooking
    const val EXTRA_CLIENT_BOOKING_ACTION  = "extra_client_booking_action" // "late" / "cancel" / null = просто відкрити

    // Reminder ext для actions в NotificationActionReceiver
    const val ACTION_ETA_ON_TIME        = "com.draletra.action.ETA_ON_TIME"
    /**
     * These three extras plus EXTRA_BIZ travel with the ETA_ON_TIME broadcast so the receiver
     * knows which booking and notification it answers.
     */
    const val EXTRA_SLUG                = "extra_slug"
    const val EXTRA_ID                  = "extra_id"
    const val EXTRA_NOTIF_ID            = "extra_notif_id"

    private const val BRAND_COLOR = 0xFF34A853.toInt()

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent instead of
     * keeping stale ones; FLAG_IMMUTABLE stops the receiving side from filling in or changing the
     * intent.
     */
    private const val PI_FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Example: booking 123456 gives 5000 + 456 = 5456. Bookings whose ids share the last three
     * digits share one slot, so a later reminder replaces the earlier one.
     */
    fun reminderNotifId(bookingId: Long): Int = (5000 + (bookingId % 1000)).toInt()

    /**
     * Створює канали: IMPORTANCE_HIGH + AudioAttributes USAGE_ALARM для нових записів,
     * IMPORTANCE_HIGH для нагадувань.
     */
    fun ensureChannels(context: Context) {
        // Channels exist only from API 26. On older versions the builders' channel id is ignored
        // and setPriority controls how intrusive the notification is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sound, vibration and importance of a channel can't be changed by the app after creation,
        // so these settings take effect only when this channel id does not exist yet.
        if (nm.getNotificationChannel(CHANNEL_ALARMS) == null) {
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val ch = NotificationChannel(
                CHANNEL_ALARMS, "Нові записи", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Гучний сигнал коли клієнт створює новий запис"
                enableVibration(true)
                // Starts vibrating at once, then alternates 800 ms on and 400 ms off, giving four
                // pulses.
                vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800, 400, 800)
                // USAGE_ALARM makes the sound follow the alarm volume stream rather than the
                // notification volume.
                setSound(alarmUri, audioAttrs)
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CHANNEL_REMINDERS) == null) {
            val ch = NotificationChannel(
                CHANNEL_REMINDERS, "Нагадування про записи",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Нагадування про ваші записи з кнопками «Вчасно / Запізнюсь / Не прийду»"
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }
        // Видаляємо старий канал
        try {
            // Any exception here is swallowed so channel setup still completes.
            nm.deleteNotificationChannel("draletra_service")
        } catch (_: Exception) {}
    }

    private fun baseBuilder(
        context: Context,
        title: String,
        text: String
    ): NotificationCompat.Builder {
        // Every caller of this builder posts to the loud alarm channel. BigTextStyle lets the
        // expanded view show text that the single collapsed line would truncate.
        return NotificationCompat.Builder(context, CHANNEL_ALARMS)
            .setSmallIcon(R.drawable.ic_stat_draletra)
            .setColor(BRAND_COLOR)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
    }

    // ─────────────────────────────────────────
    // PUBLIC SHOW FUNCTIONS
    // ─────────────────────────────────────────

    /**
     * Клієнт створив новий запис.
     * Гучний сигнал у каналі CHANNEL_ALARMS.
     * Tap → бізнес-режим з firstBookingId / firstBookingDate в extras.
     */
    fun showNewBookings(
        context: Context,
        count: Int,
        firstLine: String?,
        firstBookingId: Long? = null,
        firstBookingDate: String? = null
    ) {
        // Called before every post so the channel exists even if no earlier setup ran.
        ensureChannels(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top gets the intent through
            // onNewIntent instead of a second instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MODE, "business")
            // Null, zero or negative ids are left out, so the activity sees a missing extra rather
            // than a placeholder value.
            if (firstBookingId != null && firstBookingId > 0) {
                putExtra(EXTRA_BOOKING_ID, firstBookingId)
            }
            if (!firstBookingDate.isNullOrBlank()) {
                putExtra(EXTRA_BOOKING_DATE, firstBookingDate)
            }
        }
        // The request code is fixed, so with FLAG_UPDATE_CURRENT the extras always reflect the
        // latest first booking.
        val pi = PendingIntent.getActivity(
            context, NOTIF_NEW_BOOKINGS, launch, PI_FLAGS
        )
        // Example: count 1 gives "🆕 Новий запис"; count 3 gives "🆕 Нових записів: 3". Any count
        // other than 1, including 0, uses the plural form.
        val title = if (count == 1) "🆕 Новий запис" else "🆕 Нових записів: $count"
        val text  = firstLine ?: "Відкрити план на день"

        val notif = baseBuilder(context, title, text)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pi)
            .build()

        try {
            // If posting throws SecurityException, the notification is dropped and the caller
            // carries on. The same pattern closes every show function.
            NotificationManagerCompat.from(context).notify(NOTIF_NEW_BOOKINGS, notif)
        } catch (_: SecurityException) {}
    }

    /**
     * Сповіщення МАЙСТРУ про подію. Той самий high-importance канал.
     * Окремий ID щоб не перезаписувало «новий запис».
     */
    fun showMasterAlert(context: Context, title: String, text: String) {
        ensureChannels(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MODE, "business")
        }
        // Fixed request code 4000 and fixed id 1002, so consecutive master alerts replace each
        // other but never the new-bookings notification.
        val pi = PendingIntent.getActivity(context, 4000, launch, PI_FLAGS)
        val notif = baseBuilder(context, title, text).setContentIntent(pi).build()
        try {
            NotificationManagerCompat.from(context).notify(1002, notif)
        } catch (_: SecurityException) {}
    }

    /**
     * Сповіщення майстру про санкцію за скасування запису.
     * Tap → бізнес-режим з датою санкції в extras.
     */
    fun showCancelSanction(
        context: Context,
        title: String,
        text: String,
        date: String,
        time: String,
        phone: String
    ) {
        ensureChannels(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MODE, "business")
            putExtra(EXTRA_SANCTION_DATE, date)
        }
        // Унікальний requestCode щоб кілька скасувань не злипались
        val reqCode = 7000 + kotlin.math.abs((date + time + phone).hashCode()) % 1000
        val pi = PendingIntent.getActivity(context, reqCode, launch, PI_FLAGS)
        val notif = baseBuilder(context, title, text)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pi)
            .build()
        try {
            // The request code doubles as the notification id.
            NotificationManagerCompat.from(context).notify(reqCode, notif)
        } catch (_: SecurityException) {}
    }

    // ─── Helper: кольоровий кружок для large icon ────────────────

    private fun circleBitmap(color: Int): android.graphics.Bitmap {
        // Draws a 96×96 filled anti-aliased circle on a transparent ARGB bitmap, used as the large
        // icon.
        val size = 96
        val bmp = android.graphics.Bitmap.createBitmap(
            size, size, android.graphics.Bitmap.Config.ARGB_8888
        )
        val canvas = android.graphics.Canvas(bmp)
        val paint = android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG
        ).apply { this.color = color }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return bmp
    }

    /**
     * Клієнт повідомив запізнення. Канал CHANNEL_ALARMS, жовтий колір
     * (#FBBC04) і жовтий кружок як large icon.
     * Tap → бізнес-режим з підсвіткою запису.
     */
    fun showClientLate(
        context: Context,
        title: String,
        text: String,
        date: String,
        bookingId: Long,
        slug: String
    ) {
        ensureChannels(context)
        val accent = 0xFFFBBC04.toInt()
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MODE, "business")
            // The highlight extras are added only for a positive id and a non-blank date.
            if (bookingId > 0) putExtra(EXTRA_HIGHLIGHT_ID, bookingId)
            if (date.isNotBlank()) putExtra(EXTRA_HIGHLIGHT_DATE, date)
        }
        // Example: booking 2042 gives 8042, used both as request code and notification id, so a
        // repeated late report for the same booking replaces the earlier one.
        val reqCode = 8000 + (bookingId % 1000).toInt()
        val pi = PendingIntent.getActivity(context, reqCode, launch, PI_FLAGS)
        // Built directly instead of through baseBuilder so it can carry the accent colour and
        // large icon. It still posts to the alarm channel.
        val notif = NotificationCompat.Builder(context, CHANNEL_ALARMS)
            .setSmallIcon(R.drawable.ic_stat_draletra)
            .setColor(accent)
            .setLargeIcon(circleBitmap(accent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(reqCode, notif)
        } catch (_: SecurityException) {}
    }

    /**
     * Подійне сповіщення для клієнта.
     * Tap → клієнтський режим з карткою запису (bookingId / slug).
     */
    fun showClientEvent(
        context: Context,
        title: String,
        text: String,
        bookingId: Long,
        slug: String = ""
    ) {
        ensureChannels(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MODE, "client")
            if (bookingId > 0) putExtra(EXTRA_CLIENT_BOOKING_ID, bookingId)
            if (slug.isNotBlank()) putExtra(EXTRA_CLIENT_BOOKING_SLUG, slug)
        }
        // Example: booking 2042 gives 3042 for both the request code and the notification id
        // below, so later events for the same booking replace earlier ones.
        val pi = PendingIntent.getActivity(
            context,
            (3000 + bookingId % 1000).toInt(),
            launch,
            PI_FLAGS
        )
        val notif = baseBuilder(context, title, text)
            .setContentIntent(pi)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(
                (3000L + bookingId % 1000).toInt(), notif
            )
        } catch (_: SecurityException) {}
    }

    /**
     * Хтось зареєструвався по реф-лінку. Tap → клієнтський режим.
     */
    fun showReferralJoined(context: Context, title: String, text: String) {
        ensureChannels(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MODE, "client")
        }
        // Fixed 4200 for both request code and id; each referral notification replaces the
        // previous one.
        val pi = PendingIntent.getActivity(context, 4200, launch, PI_FLAGS)
        val notif = baseBuilder(context, title, text).setContentIntent(pi).build()
        try {
            NotificationManagerCompat.from(context).notify(4200, notif)
        } catch (_: SecurityException) {}
    }

    /**
     * Нагадування в канал CHANNEL_REMINDERS (HIGH importance + BigTextStyle) зі статус-кнопками.
     *
     *  - Title:  "🔔 Нагадування про запис" або "⏰ Скоро запис"
     *  - Body:   назва бізнесу, "📅 дата о час", "📝 мета"
     *  - Tap на тіло → клієнтський режим з карткою запису.
     *  - Actions (expanded mode): "✅ Вчасно" → broadcast у NotificationActionReceiver;
     *    "🕐 Запізнюсь" / "🚫 Не прийду" → відкривають картку з відповідною дією.
     *
     * @param dateLabel  локалізована дата.
     */
    fun showClientReminder(
        context: Context,
        slug: String,
        bookingId: Long,
        businessName: String,
        dateLabel: String,
        time: String,
        purpose: String,
        soon: Boolean
    ) {
        ensureChannels(context)
        // All four PendingIntents below derive their request codes from this id.
        val notifId = reminderNotifId(bookingId)

        // Tap: open app (різні requestCode щоб PendingIntent-и були різні)
        val openReq = notifId * 10
        val openPi = PendingIntent.getActivity(
            context, openReq, cardIntent(context, bookingId, slug, null), PI_FLAGS
        )

        // Кнопка запізнення
        val lateReq = openReq + 1
        val latePi = PendingIntent.getActivity(
            context, lateReq, cardIntent(context, bookingId, slug, "late"), PI_FLAGS
        )

        // Кнопка скасування
        val cancelReq = openReq + 2
        val cancelPi = PendingIntent.getActivity(
            context, cancelReq, cardIntent(context, bookingId, slug, "cancel"), PI_FLAGS
        )

        // «Вчасно» — броадкаст
        val onTimeIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_ETA_ON_TIME
            putExtra(EXTRA_SLUG, slug)
            putExtra(EXTRA_ID, bookingId)
            // Passing the reminder's own id lets a follow-up showReminderConfirmation with this id
            // replace the reminder in place.
            putExtra(EXTRA_NOTIF_ID, notifId)
            putExtra(EXTRA_BIZ, businessName)
        }
        val onTimePi = PendingIntent.getBroadcast(
            context, openReq + 3, onTimeIntent, PI_FLAGS
        )

        val title = if (soon) "⏰ Скоро запис" else "🔔 Нагадування про запис"
        // The collapsed line skips a blank business name; the " · " separator appears only when
        // both parts are non-blank.
        val short = listOf(businessName, "$dateLabel о $time").filter { it.isNotBlank() }.joinToString(" · ")
        val sb  = StringBuilder()
        // The expanded text puts the business on its own line and adds the purpose line only when
        // purpose is non-blank.
        if (businessName.isNotBlank()) sb.append(businessName).append("\n")
        sb.append("📅 ").append(dateLabel).append(" о ").append(time)
        if (purpose.isNotBlank()) sb.append("\n📝 ").append(purpose)
        val long = sb.toString()

        // Posts to the reminder channel, not the alarm channel, so it uses that channel's
        // vibration and default sound.
        val notif = NotificationCompat.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_draletra)
            .setColor(BRAND_COLOR)
            .setContentTitle(title)
            .setContentText(short)
            .setStyle(NotificationCompat.BigTextStyle().bigText(long))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .addAction(0, "✅ Вчасно",     onTimePi)
            .addAction(0, "🕐 Запізнюсь", latePi)
            .addAction(0, "🚫 Не прийду", cancelPi)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(notifId, notif)
        } catch (_: SecurityException) {}
    }

    /**
     * Builds the client-mode intent shared by the reminder tap and its two activity buttons. A
     * null action means "just open the card", so the action extra is left out.
     */
    private fun cardIntent(
        context: Context,
        bookingId: Long,
        slug: String,
        action: String?
    ): Intent {
        return Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MODE, "client")
            if (bookingId > 0) putExtra(EXTRA_CLIENT_BOOKING_ID, bookingId)
            if (slug.isNotBlank()) putExtra(EXTRA_CLIENT_BOOKING_SLUG, slug)
            if (action != null) putExtra(EXTRA_CLIENT_BOOKING_ACTION, action)
        }
    }

    /** Після того як клієнт відповів на нагадування — показуємо коротке підтвердження
     *  з переданим notifId. */
    fun showReminderConfirmation(
        context: Context,
        notifId: Int,
        text: String
    ) {
        ensureChannels(context)
        // Has no content intent; auto-cancel means a tap only dismisses it. On API 26+ the
        // reminder channel's HIGH importance applies regardless of PRIORITY_DEFAULT.
        val notif = NotificationCompat.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_draletra)
            .setColor(BRAND_COLOR)
            .setContentTitle("✓ Відповідь надіслана")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        try {
            // With the reminder's id this replaces the reminder, removing its buttons once the
            // client has answered.
            NotificationManagerCompat.from(context).notify(notifId, notif)
        } catch (_: SecurityException) {}
    }
}
