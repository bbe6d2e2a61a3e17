// Stands in for the app's server, which cannot be had here: the HTTP core (routing, errors, the log
// of what the real server sends by Telegram/mail/push) and the state it keeps in memory.
package com.draletra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private var server: HttpServer? = null
    private var url: String? = null
    private val sent = mutableListOf<String>()
    internal var st = State()
    private val routes = mutableListOf<Route>()

    /** Once per JVM (class loader): free 127.0.0.1 port; sets "draletra.server"; returns the URL. */
    @Synchronized
    fun start(): String {
        url?.let { return it }
        authRoutes(); clientRoutes(); publicRoutes(); ownerRoutes()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        // the dispatcher thread takes the daemon flag of the thread that starts it, so the JVM can exit
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        server = s
        val u = "http://127.0.0.1:${s.address.port}"
        url = u
        System.setProperty("draletra.server", u)
        return u
    }

    /** What a real server would have sent by Telegram, mail or push, oldest first. */
    fun log(): List<String> = synchronized(sent) { sent.toList() }

    /** A transfer for PRO reaches the business's account (a test's own call; no route leads here). */
    fun pay(slug: String, period: String) = synchronized(this) {
        st.businesses.getValue(slug).run { payments.add(period); applyPayment(period) }
    }

    /** Forgets all state. */
    fun reset() {
        synchronized(this) { st = State() }
        synchronized(sent) { sent.clear() }
    }

    internal fun base(): String = url ?: ""

    internal fun send(channel: String, to: String, text: String) {
        val line = "$channel $to: $text"
        synchronized(sent) { sent.add(line) }
        println("[stub-server] $line")
    }

    internal fun route(method: String, pattern: String, h: (Req) -> Resp) {
        routes.add(Route(method, pattern.trim('/').split('/'), h))
    }

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val path = ex.requestURI.rawPath
            val segs = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }
            val body = ex.requestBody.readBytes()
            var pathMatched = false
            var out: Resp? = null
            for (r in routes) {
                val p = r.match(segs) ?: continue
                pathMatched = true
                if (r.method != ex.requestMethod) continue
                val req = Req(ex.requestMethod, path, query, p, body) { ex.requestHeaders.getFirst(it) ?: "" }
                out = synchronized(this) { st.tick(); r.h(req) }
                break
            }
            out ?: if (pathMatched) err(405, "Метод не підтримується") else err(404, "Не знайдено")
        } catch (e: Http) {
            err(e.code, e.message ?: "")
        } catch (e: Exception) {
            err(500, "Помилка сервера: ${e.message}")
        }
        ex.responseHeaders.set("Content-Type", resp.type)
        ex.sendResponseHeaders(resp.code, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
        if (resp.bytes.isNotEmpty()) ex.responseBody.use { it.write(resp.bytes) } else ex.close()
    }
}

internal class Route(val method: String, private val pat: List<String>, val h: (Req) -> Resp) {
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != pat.size) return null
        val m = HashMap<String, String>()
        for (i in pat.indices) {
            val p = pat[i]
            if (p.startsWith("{")) m[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return m
    }
}

internal class Req(
    val method: String, val path: String, val query: Map<String, String>,
    val p: Map<String, String>, val raw: ByteArray, val header: (String) -> String,
) {
    val body: JSONObject by lazy {
        val t = String(raw, Charsets.UTF_8).trim()
        if (t.isEmpty()) JSONObject() else try { JSONObject(t) } catch (e: Exception) { throw Http(400, "Некоректний JSON") }
    }
    fun str(k: String): String = body.optString(k, "").trim()
}

internal class Resp(val code: Int, val type: String, val bytes: ByteArray)
internal class Http(val code: Int, msg: String) : RuntimeException(msg)

internal fun json(o: JSONObject, code: Int = 200) =
    Resp(code, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))
internal fun ok(o: JSONObject = JSONObject()) = json(o.put("ok", true))
internal fun err(code: Int, msg: String) = json(JSONObject().put("error", msg), code)
internal fun text(code: Int, type: String, s: String) = Resp(code, type, s.toByteArray(Charsets.UTF_8))
internal fun html(code: Int, title: String) =
    text(code, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1>")

// ── state ──────────────────────────────────────────────────────────────────────────────

private val rnd = SecureRandom()
internal fun randHex(n: Int) = (1..n).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
internal fun sixDigits() = (100000 + rnd.nextInt(900000)).toString()
internal fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
internal fun today(): LocalDate = LocalDate.now()
internal val PHONE = Regex("^\\+380\\d{9}$")

/** App user (client). Several client ids can point at one account after a login on a new device. */
internal class Account(val id: String) {
    var phone: String? = null
    var name = ""
    var birthday = ""
    var avatar = ""
    var avatarUrl = ""
    var muted = false
    var remDay = "12:00"
    var remHours = 2
    val fcm = linkedSetOf<String>()
    val active = mutableListOf<String>()
    val archived = linkedSetOf<String>()
    val blocked = linkedSetOf<String>()
    var deletedAt: Long? = null
    var deleteCode: String? = null
}

/** CRM card of a client inside one business, keyed by phone. */
internal class Crm(val phone: String) {
    var name = ""
    var masterName = ""
    var note = ""
    var regular = false
    val extra = JSONObject()
    val formAnswers = JSONObject()
    var status = "normal"
    var cancellations = 0
}

internal class Business(val slug: String, var ownerPhone: String) {
    var ownerClient = ""                        // account that created it (a phone may come later)
    /** Settings as saved (partial merge); business_name, schedule, form fields, presets... */
    val s = JSONObject()
    val tokens = linkedSetOf<String>()
    val blocks = linkedSetOf<String>()          // "yyyy-MM-dd HH:mm"
    var templates = JSONArray()
    val crm = linkedMapOf<String, Crm>()
    val cancellations = mutableListOf<Cancel>() // cancelled by the client, shown to the owner
    val fcm = linkedSetOf<String>()
    var paidUntil: LocalDate? = null
    val payments = mutableListOf<String>()      // periods paid
    val claims = mutableListOf<String>()
    var deletedAt: Long? = null
    var deleteCode: String? = null
    var deleteScope = ""
    val name get() = s.optString("business_name", "")
}

internal class Booking(val id: Long, val slug: String) {
    var date = ""
    var time = ""
    var duration = 30
    var name = ""
    var phone = ""
    var purpose = ""
    var extras = JSONObject()
    var client: String? = null                  // account id (client_app_id)
    var confirmed = false
    var noReserve = false                       // a request from the booking page
    var createdBy = "client"
    var createdAt = nowIso()
    var createdMs = System.currentTimeMillis()
    var clientMark = ""
    var clientStars = 0
    var eta = ""
    var etaMinutes = 0
    var remDay = "12:00"
    var remHours = 2
    var myStars = 0
    var onTime = ""
    var comment = ""
    var myReviewAt = ""
    var sentDay = false
    var sentSoon = false
    /** An unconfirmed request holds no slot. */
    val holds get() = !noReserve || confirmed
}

internal class Cancel(val id: Long, val slug: String, val b: Booking, val at: String)

internal class Thread(val id: String, val owner: String, val category: String) {
    var status = "new"
    var unread = false
    val messages = JSONArray()
    val createdAt = nowIso()
}

internal class Verify(val token: String, val phone: String) {
    var status = "pending"
    val createdMs = System.currentTimeMillis()
}

internal class State {
    val accounts = linkedMapOf<String, Account>()
    val alias = hashMapOf<String, String>()       // merged client id -> account id
    val passwords = hashMapOf<String, String>()   // phone -> password (one for client and owner)
    val businesses = linkedMapOf<String, Business>()
    val bookings = linkedMapOf<Long, Booking>()
    var nextId = 1L
    val clientCancels = mutableListOf<Cancel>()   // cancelled by the owner, shown to the client
    val threads = linkedMapOf<String, Thread>()
    val uploads = hashMapOf<String, ByteArray>()
    val verifies = hashMapOf<String, Verify>()
    val magic = hashMapOf<String, Pair<String, Long>>() // token -> (slug, issued ms)

    fun account(id: String?): Account? {
        if (id.isNullOrBlank()) return null
        val a = accounts[alias[id] ?: id] ?: return null
        return if (a.deletedAt == null) a else null
    }
    fun accountByPhone(phone: String): Account? = accounts.values.firstOrNull { it.phone == phone }
    fun businessByPhone(phone: String): Business? =
        if (phone.isBlank()) null else businesses.values.firstOrNull { it.ownerPhone == phone }
    /** The account's own business: by its phone, or the one it created before it had a phone. */
    fun businessOf(a: Account): Business? =
        businessByPhone(a.phone ?: "") ?: businesses.values.firstOrNull { it.ownerClient == a.id }
    /** The booking belongs to this account: booked from it, or under its verified phone. */
    fun mine(a: Account, b: Booking) = b.client == a.id || (a.phone != null && b.phone == a.phone)
    fun upload(bytes: ByteArray): String {
        if (bytes.isEmpty()) throw Http(400, "Порожній файл")
        val key = "u${uploads.size + 1}${randHex(8)}"
        uploads[key] = bytes
        return key
    }
    /** Pushes go to the log, as FCM data messages to each registered token. */
    fun push(tokens: Collection<String>, data: JSONObject) {
        for (t in tokens) StubServer.send("push", t, data.toString())
    }
}

internal fun LocalTime.hm(): String = "%02d:%02d".format(hour, minute)
