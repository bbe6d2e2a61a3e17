/*
 * Renders BusinessSetupScreen on its own for a device that holds only a client id. The test checks
 * that creating a business stores an owner session whose token can read the new settings on the
 * server.
 */
package com.draletra.start

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.data.api.DraletraApi
import com.draletra.ui.account.BusinessSetupScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** BusinessSetupScreen as MainActivity shows it to a client who taps "Стати спеціалістом". */
@RunWith(AndroidJUnit4::class)
class BusinessSetupTest : StartFx<AndroidComposeTestRule<*, ComponentActivity>>(createAndroidComposeRule<ComponentActivity>()) {
    @Before fun noCredentials() = noCredentialProvider(rule.activity)
    @Test fun createsBusinessAndStoresOwnerSession() {
        var created = false
        store.clientId = client("+380671234567").let { runBlocking { it.getProfile() }.getString("client_id") }
        rule.setContent { BusinessSetupScreen(onCreated = { created = true }, onBack = {}) }
        click("Створити бізнес-профіль")
        // With no name, the screen refuses and shows the name prompt before any session is
        // written.
        waitText("Введіть назву бізнесу")
        assertFalse(auth.isLoggedIn)
        type(0, "Студія Бета")
        // Picks 60 days in place of the 30 selected first, and the server must store 60 as
        // max_booking_days.
        click("30 днів"); click("60 днів")
        click("Створити бізнес-профіль")
        rule.waitUntil(15_000) { created }
        assertTrue(auth.isLoggedIn)
        // Reads the settings with the stored slug and token, so the assert also proves the session
        // works.
        val s = runBlocking { DraletraApi(auth.baseUrl!!, auth.slug!!, auth.token).adminSettings() }
        assertEquals("Студія Бета", s.getString("business_name"))
        assertEquals(60, s.getInt("max_booking_days"))
        assertEquals("Студія Бета", auth.businessName)
    }
}
