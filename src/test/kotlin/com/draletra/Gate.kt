package com.draletra

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The network between the app and the replacement server: until it is closed, every HTTP client made
 *  after it goes through this proxy (the JVM's proxy selector). [answer] may answer a request itself
 *  (a failure) or hold it back; a null answer passes it on to the server unchanged. */
class Gate(private val answer: (RecordedRequest) -> MockResponse?) : AutoCloseable {
    private val proxy = MockWebServer()
    private val direct = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build()
    private val before: ProxySelector? = ProxySelector.getDefault()

    init {
        proxy.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request) ?: forward(request)
        }
        proxy.start()
        val via = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.hostName, proxy.port)))
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = via
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
    }

    override fun close() {
        ProxySelector.setDefault(before)
        proxy.shutdown()
    }

    private fun forward(r: RecordedRequest): MockResponse {
        val body = r.body.readByteArray()
        val req = Request.Builder().url(r.requestLine.split(' ')[1])
            .method(r.method!!, if (r.method == "GET") null else body.toRequestBody(r.getHeader("Content-Type")?.toMediaTypeOrNull()))
        listOf("x-client-id", "x-auth-token").forEach { h -> r.getHeader(h)?.let { req.header(h, it) } }
        direct.newCall(req.build()).execute().use {
            return MockResponse().setResponseCode(it.code).setHeader("Content-Type", it.header("Content-Type") ?: "application/json")
                .setBody(Buffer().write(it.body!!.bytes()))
        }
    }

    companion object {
        /** The server's error reply. */
        fun error(code: Int = 500) = MockResponse().setResponseCode(code).setBody("""{"error":"Збій"}""")
        /** The path and query of [r] as the app asked for it. */
        fun target(r: RecordedRequest): String = URI(r.requestLine.split(' ')[1]).run { rawPath + (rawQuery?.let { "?$it" } ?: "") }
    }
}
