/*
 * Tests the API clients, the cache and the storage classes directly against a MockWebServer
 * started fresh for each test, with replies queued in advance and requests read back in order
 * through takeRequest. Each test pins down one contract the screens rely on: paths, headers and
 * bodies; how error replies become ApiException with the server's error text; which codes check()
 * treats as a lost session; when a GET may fall back to cached data; and what clearing the
 * storages resets. The API cache is cleared before each test so a stored reply cannot carry over.
 */
package com.draletra.data

import androidx.test.core.app.ApplicationProvider
import com.draletra.data.api.ApiCache
import com.draletra.data.api.ApiException
import com.draletra.data.api.ClientApi
import com.draletra.data.api.DraletraApi
import com.draletra.data.auth.AuthStorage
import com.draletra.data.auth.ClientStorage
import com.draletra.util.normalizeUaSubscriber
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer the screens rest on: requests, replies, errors, offline cache, sessions. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val server = MockWebServer()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The base URL has no trailing slash; the client-call test adds one, and the expected path
     * still has a single slash.
     */
    private fun url() = server.url("/").toString().trimEnd('/')

    @Before fun setUp() { server.start(); ApiCache.init(ctx); ApiCache.clear() }
    @After fun tearDown() = server.shutdown()

    @Test fun ownerCallSendsTokenAndBodyAndParsesReply() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"id":42}"""))
        val api = DraletraApi(url(), "studio", "tok")
        // The path joins the slug "studio" with /api/admin/bookings, and the reply's id 42 comes
        // back as a Long.
        val id = api.createBooking("2026-12-20", "10:00", 30, "Оля", "+380501234567", "стрижка")
        val req = server.takeRequest()
        assertEquals("POST", req.method)
        assertEquals("/studio/api/admin/bookings", req.path)
        assertEquals("tok", req.getHeader("x-auth-token"))
        val body = JSONObject(req.body.readUtf8())
        assertEquals("10:00", body.getString("time"))
        assertEquals("стрижка", body.getString("purpose"))
        assertEquals(42L, id)
    }

    @Test fun clientCallSendsClientIdAndServerErrorBecomesApiException() = runBlocking {
        // A 403 with an error body should throw ApiException carrying httpCode 403 and the error
        // field as its message.
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"Заблоковано"}"""))
        try {
            ClientApi(url() + "/", "cid-1").addBusiness("studio")
            fail("no exception")
        } catch (e: ApiException) {
            assertEquals(403, e.httpCode)
            assertEquals("Заблоковано", e.message)
        }
        // The request is recorded even though the call threw, so its path, header and body can
        // still be checked.
        val req = server.takeRequest()
        assertEquals("/api/client/businesses", req.path)
        assertEquals("cid-1", req.getHeader("x-client-id"))
        assertEquals("studio", JSONObject(req.body.readUtf8()).getString("slug"))
    }

    @Test fun checkIsFalseOnlyFor401And404() = runBlocking {
        val api = DraletraApi(url(), "studio", "tok")
        // 401 and 404 both give false, 200 gives true, and 500 is neither, so it throws.
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        assertFalse(api.check())
        server.enqueue(MockResponse().setResponseCode(404).setBody("{}"))
        assertFalse(api.check())
        server.enqueue(MockResponse().setBody("{}"))
        assertTrue(api.check())
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":"boom"}"""))
        try { api.check(); fail("500 must throw") } catch (e: ApiException) { assertEquals(500, e.httpCode) }
    }

    @Test fun getFallsBackToCacheOnNetworkFailureButNotOnServerErrorOrPage() = runBlocking {
        val api = ClientApi(url(), "cid-1")
        server.enqueue(MockResponse().setBody("""{"businesses":[{"slug":"a"}]}"""))
        // The first successful reply is what the cache later serves back.
        assertEquals("a", api.businesses().getJSONArray("businesses").getJSONObject(0).getString("slug"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":"x"}"""))
        try { api.businesses(); fail("server error must not be replaced by the cache") } catch (_: ApiException) {}
        // a 2xx page that is no JSON (a Wi-Fi login page) fails and leaves the cache as it was
        server.enqueue(MockResponse().setBody("<html>Вхід у мережу</html>"))
        try { api.businesses(); fail("a page is no reply") } catch (_: org.json.JSONException) {}
        // With the server down the request cannot connect, which is the one case here where the
        // cached reply is returned.
        server.shutdown()
        assertEquals("a", api.businesses().getJSONArray("businesses").getJSONObject(0).getString("slug"))
    }

    @Test fun authStorageFallsBackToPlainPrefsAndNeedsAllThreeForLogin() {
        // A fresh process: the singleton opens its prefs again.
        AuthStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // After the reset above, get builds a new instance that opens its prefs again.
        val auth = AuthStorage.get(ctx)
        auth.clear()
        auth.baseUrl = "http://h"; auth.slug = "s"
        // A base URL and slug alone are not a session; isLoggedIn also needs the token.
        assertFalse(auth.isLoggedIn)
        auth.token = "t"
        assertTrue(auth.isLoggedIn)
        // No Android keystore here: the session lives in the plain prefs file.
        assertEquals("t", ctx.getSharedPreferences("draletra_auth", 0).getString("token", null))
        auth.clear()
        assertFalse(auth.isLoggedIn)
    }

    @Test fun clientStorageClearKeepsBusinessModeAndReviewPromptsAccumulate() {
        val store = ClientStorage.get(ctx)
        store.clear()
        store.mode = ClientStorage.MODE_CLIENT
        store.clientId = "cid"
        // The repeated "s#1" is kept once, so the prompts behave as a set.
        store.markReviewPrompted("s#1"); store.markReviewPrompted("s#2"); store.markReviewPrompted("s#1")
        assertEquals(setOf("s#1", "s#2"), store.reviewPrompted)
        // Clearing sets the mode back to business and drops the client id and every review prompt.
        store.clear()
        assertEquals(ClientStorage.MODE_BUSINESS, store.mode)
        assertEquals(null, store.clientId)
        assertTrue(store.reviewPrompted.isEmpty())
    }

    @Test fun uaPhoneNumbersCollapseToTheSubscriber() {
        // Country code and leading zero are dropped, so both forms give 501234567; a 9-digit input
        // stays as it is, and an 11-digit input without 380 gives its first nine digits.
        assertEquals("501234567", normalizeUaSubscriber("+38 (050) 123-45-67"))
        assertEquals("501234567", normalizeUaSubscriber("0501234567"))
        assertEquals("050123456", normalizeUaSubscriber("050123456"))
        assertEquals("123456789", normalizeUaSubscriber("12345678901"))
    }
}
