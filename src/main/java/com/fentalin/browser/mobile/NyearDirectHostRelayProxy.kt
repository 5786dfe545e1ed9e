/*
 * Runs a local HTTP CONNECT proxy that carries each accepted client connection over its own OkHttp
 * WebSocket to a relay endpoint. An accept loop started in init hands every socket to a worker
 * thread. That worker reads the CONNECT line and checks the target against a per-platform host
 * list. It then authenticates to the relay with the current token and waits for a "ready" reply
 * before answering 200 and pumping bytes both ways. Live sockets and WebSockets are kept in
 * synchronized sets so that close can tear everything down exactly once.
 */
package com.fentalin.browser.mobile

import java.io.BufferedInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class NyearDirectHostRelayProxy(
    private val relayUrl: String,
    initialToken: String,
    private val platformCode: String,
    private val marketplaceCode: String
) {
    /**
     * A read timeout of zero disables OkHttp's read timeout, so an open tunnel may sit idle
     * indefinitely. Failed connects are not retried and surface through onFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()
    private val workers = Executors.newCachedThreadPool()
    /**
     * Port 0 lets the system choose a free port, which proxyUrl then reports.
     */
    private val server = ServerSocket(0, 32, InetAddress.getByName(""))
    private val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())
    private val webSockets = Collections.synchronizedSet(mutableSetOf<WebSocket>())
    private val closed = AtomicBoolean(false)
    /**
     * Volatile so that a token set by updateToken is seen by the next onOpen on an OkHttp thread.
     * Tunnels that are already open keep the token they authenticated with.
     */
    @Volatile private var token = initialToken
    val proxyUrl = "http://127.0.0.1:${server.localPort}"

    init {
        require(relayUrl.startsWith("") && relayUrl.endsWith("/api/direct/relay"))
        require(initialToken.length in 32..4096)
        require(platformCode in setOf("amazon", "walmart", "shopee", "tiktok_shop"))
        // Any accept failure while the proxy is still open shuts down the whole proxy. After
        // close, server.close makes accept throw and the loop exits because closed is set.
        workers.execute {
            while (!closed.get()) {
                runCatching {
                    val socket = server.accept()
                    sockets.add(socket)
                    workers.execute { handle(socket) }
                }.onFailure { if (!closed.get()) close() }
            }
        }
    }

    /**
     * Lets a caller reuse this instance only for the same relay, platform and marketplace, and
     * only while it is open.
     */
    fun matches(url: String, platform: String, marketplace: String) =
        url == relayUrl && platform == platformCode && marketplace == marketplaceCode && !closed.get()

    fun updateToken(next: String) {
        require(next.length in 32..4096)
        token = next
    }

    private fun handle(socket: Socket) {
        var web: WebSocket? = null
        try {
            // Bounds how long a client may take to send its header. It is reset to 0 once the
            // tunnel is ready.
            socket.soTimeout = 10_000
            val input = BufferedInputStream(socket.getInputStream(), 32 * 1024)
            val headers = readHeader(input)
            val request = headers.lineSequence().firstOrNull().orEmpty()
            val match = Regex("""^CONNECT ([A-Za-z0-9.-]+):(\d{1,5}) HTTP/1\.[01]$""").matchEntire(request)
                ?: throw IllegalArgumentException("CONNECT required")
            val host = match.groupValues[1].lowercase(Locale.ROOT).trimEnd(*charArrayOf())
            val port = match.groupValues[2].toInt()
            require(allowed(host, port))
            // Released by the first text message, a close or a failure. readyOk records whether
            // that first reply was "ready".
            val ready = CountDownLatch(1)
            val readyOk = AtomicBoolean(false)
            val output = socket.getOutputStream()
            // Keeps relay frames and the 200 response from interleaving on the client stream.
            val outputLock = Any()
            val relayRequest = Request.Builder().url(relayUrl).build()
            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                    webSocket.send(JSONObject().apply {
                        put("type", "client_auth")
                        put("accessToken", token)
                        put("targetHost", host)
                        put("targetPort", port)
                    }.toString())
                }

                // A text message of any other type, including unparsable JSON, closes the client
                // socket and so ends the tunnel, even after it is established.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val type = runCatching { JSONObject(text).optString("type") }.getOrDefault("")
                    if (type == "ready") readyOk.set(true)
                    ready.countDown()
                    if (type != "ready") runCatching { socket.close() }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    runCatching {
                        synchronized(outputLock) {
                            output.write(bytes.toByteArray())
                            output.flush()
                        }
                    }.onFailure { webSocket.cancel() }
                }

                // Completes the close handshake that the relay started.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    ready.countDown()
                    runCatching { socket.close() }
                }

                override fun onFailure(webSocket: WebSocket, error: Throwable, response: okhttp3.Response?) {
                    ready.countDown()
                    runCatching { socket.close() }
                }
            }
            web = client.newWebSocket(relayRequest, listener)
            webSockets.add(web)
            // Proceeds only if the relay answered "ready" within 15 seconds and the client is
            // still connected. Otherwise check throws, and the catch block sends 502.
            check(ready.await(15, TimeUnit.SECONDS) && readyOk.get() && !socket.isClosed) {
                "Original Store host unavailable"
            }
            socket.soTimeout = 0
            synchronized(outputLock) {
                output.write("HTTP/1.1 200 Connection Established\r\nProxy-Agent: NBrowser-Direct\r\n\r\n".toByteArray(Charsets.US_ASCII))
                output.flush()
            }
            val buffer = ByteArray(64 * 1024)
            while (!closed.get() && !socket.isClosed) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) {
                    // The buffer is copied because it is reused on the next read. More than 8 MiB
                    // queued for sending, or a refused send, ends the loop, and finally closes
                    // both sides.
                    if (web.queueSize() > 8 * 1024 * 1024L || !web.send(buffer.copyOf(read).toByteString())) break
                }
            }
        } catch (_: Throwable) {
            reject(socket)
        } finally {
            // Runs on every exit path, so neither set keeps a dead entry.
            web?.let { webSockets.remove(it); it.close(1000, "client_closed") }
            sockets.remove(socket)
            runCatching { socket.close() }
        }
    }

    // Reads bytes up to and including the blank line (CRLF CRLF) that ends the request headers.
    private fun readHeader(input: BufferedInputStream): String {
        // end counts progress through CRLF CRLF. For "\r\n\r\n" it moves 1, 2, 3, 4, while a stray
        // CR restarts it at 1. Reaching 16 KiB or end of stream without a blank line throws.
        val bytes = ArrayList<Byte>(4096)
        var end = 0
        while (bytes.size < 16 * 1024) {
            val value = input.read()
            if (value < 0) break
            bytes.add(value.toByte())
            end = if (end == 0 && value == '\r'.code) 1
            else if (end == 1 && value == '\n'.code) 2
            else if (end == 2 && value == '\r'.code) 3
            else if (end == 3 && value == '\n'.code) 4
            else if (value == '\r'.code) 1 else 0
            if (end == 4) return bytes.toByteArray().toString(Charsets.US_ASCII).trimEnd(*charArrayOf())
        }
        throw IllegalArgumentException("Invalid proxy request")
    }

    private fun allowed(host: String, port: Int): Boolean {
        // Only port 443 is tunnelled, for every platform.
        if (port != 443 || !Regex("").matches(host) || ".." in host) return false
        // These two hosts are allowed whatever the platform.
        if (host == "api.ipify.org" || host == "api64.ipify.org") return true
        val bases = when (platformCode) {
            "amazon" -> listOf(
                "amazon.com", "amazonservices.com", "amazonaws.com", "media-amazon.com",
                "ssl-images-amazon.com", "amazon-adsystem.com", "cloudfront.net",
                "", "cdn.jsdelivr.net", "amazon.ca",
                "", "", "amazon.co.uk", "amazon.de",
                "amazon.fr", "amazon.it", "amazon.es", "amazon.nl",
                "amazon.se", "amazon.pl", "amazon.com.be", "",
                "amazon.ae", "amazon.sa", "amazon.eg", "amazon.in",
                "amazon.co.jp", "amazon.com.au", "amazon.sg"
            )
            "walmart" -> listOf("walmart.com", "", "sellerhelp.walmart.com")
            "shopee" -> listOf("shopee.com")
            "tiktok_shop" -> listOf("tiktok.com", "tiktokglobalshop.com")
            else -> emptyList()
        }
        return bases.any { host == it || host.endsWith(".$it") }
    }

    /**
     * Best effort: the socket may already be broken, so write errors are ignored.
     */
    private fun reject(socket: Socket) {
        runCatching {
            if (!socket.isClosed) {
                socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
                socket.getOutputStream().flush()
            }
        }
    }

    fun close() {
        // The compare-and-set makes repeated or concurrent calls return at once after the first.
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.close() }
        // Copies under the set's lock so that handlers removing entries on other threads cannot
        // disturb the iteration.
        synchronized(webSockets) { webSockets.toList().forEach { it.cancel() }; webSockets.clear() }
        synchronized(sockets) { sockets.toList().forEach { runCatching { it.close() } }; sockets.clear() }
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
        // shutdownNow interrupts worker threads that are still running, including the accept loop.
        workers.shutdownNow()
    }
}
