package com.draletra.profile

import android.net.Uri
import androidx.compose.ui.test.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.ui.profile.BUSINESS_AVATARS
import com.draletra.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import javax.imageio.ImageIO

/** One test per job of the Profile tab, through ProfileScreen as MainScaffold shows it. */
@RunWith(AndroidJUnit4::class)
class ProfileJobsTest : ProfileUi() {
    @Test fun businessProfileNameAddressPhotoEmoji() {
        show()
        until { has("booking.example/${o.slug}") && has("Студія Ліра") }
        click("🏢 Мій бізнес")
        until { has("Назва бізнесу") }
        field("Назва бізнесу").performTextReplacement("Студія Нова")
        field("Адреса").performTextReplacement("Київ, Хрещатик 1")
        until { has("Збережено ✓") }
        field("Назва бізнесу").performClick()
        until { o.settings().optString("address") == "Київ, Хрещатик 1" }
        assertEquals("Студія Нова", o.info().optString("business_name"))

        click(BUSINESS_AVATARS[3])
        until { o.settings().optString("avatar_emoji") == BUSINESS_AVATARS[3] }

        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val uri = Uri.parse("content://picker/photo.jpg")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        click("Завантажити фото")
        pick(uri)
        until { o.settings().optString("avatar_url").isNotBlank() }
        click("Видалити фото")
        until { o.settings().optString("avatar_url").isBlank() }
    }

    @Test fun pauseWithMessageThenResume() {
        show()
        until { has("Бронювання працює") }
        rule.onAllNodes(isToggleable())[0].performClick()
        until { o.info().optBoolean("bookings_paused") }
        field("Сообщение для клиентов").performTextInput("У відпустці")
        blur()
        until { o.info().optString("pause_message") == "У відпустці" }
        assertTrue(has("Бронювання призупинено"))
        rule.onAllNodes(isToggleable())[0].performClick()
        until { !o.info().optBoolean("bookings_paused") }
    }

    @Test fun scheduleSlotDaysAndOverrideReachPublicSlots() {
        show()
        click("🗓 Графік і запис")
        until { has("Графік роботи") }
        rule.onAllNodes(isToggleable())[6].performScrollTo().performClick() // Сб
        click("60 хв")
        until { o.settings().let { it.optInt("slot_minutes") == 60 && it.getJSONObject("weekday_schedule").getJSONObject("sat").getBoolean("open") } }
        val sat = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
        val times = runBlocking { o.api.slots(sat.toString()) }.getJSONArray("slots").let { a -> List(a.length()) { a.getJSONObject(it).getString("time") } }
        assertEquals((9..17).map { "%02d:00".format(it) }, times)

        val mon = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        pickDate(mon)
        click("Додати")
        until { runBlocking { o.api.slots(mon.toString()) }.getBoolean("closed") }
        assertTrue(has(shown(mon)))
        tap(rule.onNode(hasClickAction() and hasAnySibling(hasText(shown(mon)))))
        until { o.settings().getJSONArray("date_overrides").length() == 0 }

        field("Бронювання наперед, днів").performTextReplacement("7")
        blur()
        until { o.settings().optInt("max_booking_days") == 7 }
        val far = runBlocking { o.api.days(LocalDate.now().plusDays(8).toString(), 1) }
        assertEquals("beyond", far.getJSONArray("days").getJSONObject(0).getString("status"))
    }

    @Test fun formEditorFieldsAndPresetsReachPublicForm() {
        o.payPro()
        show()
        click("🗓 Графік і запис")
        click("📝 Форма запису і послуги")
        until { has("Поля, які бачить клієнт") && has("Ім'я") }
        field("Назва послуги").performTextReplacement("Стрижка")
        click("1 год"); click("Додати")
        field("Назва поля").performTextReplacement("Колір волосся")
        click("Список (вибір)")
        field("Варіанти через кому").performTextReplacement("Темне, Світле")
        click("Додати поле")
        click("Зберегти")
        until { has("Збережено") }
        val info = o.info()
        val f = info.getJSONArray("form_fields").let { a -> List(a.length()) { a.getJSONObject(it) } }
        val custom = f.single { it.getString("label") == "Колір волосся" }
        assertEquals("c_колір_волосся", custom.getString("id"))
        assertEquals("select", custom.getString("type"))
        assertEquals("Світле", custom.getJSONArray("options").getString(1))
        assertTrue(f.first { it.getString("id") == "name" }.getBoolean("locked"))
        val p = info.getJSONArray("service_presets").getJSONObject(0)
        assertEquals("Стрижка" to 60, p.getString("name") to p.getInt("minutes"))
    }

    @Test fun exportJsonAndClientsXlsxIntoPickedDocuments() {
        show()
        click("Дані та видалення")
        val json = ByteArrayOutputStream(); val xlsx = ByteArrayOutputStream()
        val ju = Uri.parse("content://docs/export.json"); val xu = Uri.parse("content://docs/clients.xlsx")
        shadowOf(rule.activity.contentResolver).registerOutputStream(ju, json)
        shadowOf(rule.activity.contentResolver).registerOutputStream(xu, xlsx)
        click("Скачати вигрузку (JSON)"); pick(ju)
        until { has("Вигрузку збережено.") }
        assertTrue(json.toString(Charsets.UTF_8.name()).contains(o.slug))
        click("Мої клієнти (Excel)"); pick(xu)
        until { has("Excel-мапу збережено.") }
        assertEquals("PK", String(xlsx.toByteArray().copyOf(2)))
    }

    @Test fun deleteBusinessWithCodeSignsOutAtOnce() {
        show()
        click("Дані та видалення")
        click("Видалити профіль")
        click("Надіслати код")
        until { StubServer.log().any { Regex("\\b\\d{6}\\b").containsMatchIn(it) } }
        val code = Regex("\\b(\\d{6})\\b").find(StubServer.log().last())!!.groupValues[1]
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(code)
        click("Підтвердити видалення")
        until { logouts == 1 }
        assertFalse(has("Вийти з акаунту?"))
        assertTrue(runCatching { o.settings() }.isFailure)
    }

    @Test fun switchToClientLogoutAndLegalTexts() {
        show()
        click("Клієнт")
        assertEquals(1, toClient)
        click("\uD83D\uDCC4 Документи"); click("Політика конфіденційності")
        until { has("Які дані", substring = true) }
        click("Вийти")
        rule.onNode(hasText("Вийти") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        assertEquals(1, logouts)
    }
}
