/*
 * StubServer: a stand-in for the app's real server, NOT the real server. Written from
 * the API catalogue of the client's calls for the app's tests and the start command.
 * All state is in memory and lost on shutdown. This file holds the public class (start, TLS and
 * trust store, test hooks), the HTTP dispatcher with its route table, and the WebSocket listener.
 * The work itself is done by Store (StubStore.kt) and the handlers in StubContent.kt, StubMedia.kt
 * and StubGames.kt.
 */
package com.ralvalin.stub

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ServerSocketFactory
import java.security.KeyStore
import java.time.Clock
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * The in-memory server. Seeded with two slots (A has a profile, B has none yet) and one space.
 * `start()` serves HTTPS on localhost and makes the JVM default trust store trust it.
 */
class StubServer(
    val birthdayA: String = BIRTHDAY_A,
    val birthdayB: String = BIRTHDAY_B,
    clock: Clock = Clock.systemUTC(),
) {
    companion object {
        const val BIRTHDAY_A = "19950312"
        const val BIRTHDAY_B = "19960818"
        const val NICKNAME_A = "阿远"
        const val NICKNAME_B = "小满"
        const val USER_A = "user-a"
        const val USER_B = "user-b"
        const val SPACE_TITLE = "我们的小窝"
        const val TIME_ZONE = "Asia/Shanghai"
        const val START_DATE = "2021-05-20"
        const val DEFAULT_PART_SIZE = 8 * 1024 * 1024
        const val TRUST_STORE_PASSWORD = "stub-trust"

        /** One certificate per JVM, so clients built before a second server started still trust it. */
        private val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1").duration(3650, TimeUnit.DAYS).build()
        }
        private var trustFile: File? = null

        /** Writes a PKCS12 store holding the JVM's current trusted CAs plus the stub certificate, once per JVM. */
        @Synchronized private fun writeTrustStore(dir: File): File = trustFile ?: run {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            factory.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
                .forEachIndexed { index, ca -> store.setCertificateEntry("ca-$index", ca) }
            store.setCertificateEntry("ralvalin-stub", certificate.certificate)
            dir.mkdirs()
            val file = File.createTempFile("ralvalin-stub-trust-", ".p12", dir).apply { deleteOnExit() }
            file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            file.also { trustFile = it }
        }
    }

    private val server = MockWebServer()
    internal val store = Store(birthdayA, birthdayB, clock)

    /** `https://localhost:<port>`, no trailing slash. Set by [start]. */
    lateinit var baseUrl: String
        private set

    /** The PKCS12 trust store the JVM was pointed at (password [TRUST_STORE_PASSWORD]). */
    lateinit var trustStore: File
        private set

    /**
     * Starts serving. [partSize] is what GET /v1/uploads/{id} reports (tests may use small parts).
     * Before returning, sets javax.net.ssl.trustStore / trustStoreType / trustStorePassword.
     */
    fun start(port: Int = 0, partSize: Int = DEFAULT_PART_SIZE, trustStoreDir: File = File(System.getProperty("java.io.tmpdir"))): StubServer {
        require(partSize > 0) { "partSize must be positive" }
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        store.partSize = partSize
        trustStore = writeTrustStore(trustStoreDir)
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.useHttps(handshake.sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        // Replies go out at once: without TCP_NODELAY each small reply waits on the client's delayed ACK.
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() { override fun accept(): Socket = Socket().also { implAccept(it); it.tcpNoDelay = true } }
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = throw UnsupportedOperationException()
        }
        server.start(InetAddress.getByName("localhost"), port)
        baseUrl = "https://localhost:${server.port}"
        return this
    }

    /** Test hook: every access token issued so far is answered with 401 TOKEN_EXPIRED from now on. */
    fun expireAccessTokens() = store.expireAccessTokens()

    /** Test hook: every open WebSocket is ended with a close frame (1001), as a server going down would. */
    fun closeSockets() = store.closeSockets()

    fun shutdown() {
        store.close()
        runCatching { server.shutdown() }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); nothing here reads them, so drop them.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath == "/v1/ws") return MockResponse().withWebSocketUpgrade(SocketListener())
        val reply = store.handle(request.method ?: "GET", url, request.headers, request.body.readByteArray())
        return MockResponse().setResponseCode(reply.status).setHeader("Content-Type", reply.type).setBody(Buffer().write(reply.body))
    }

    /** One per WebSocket connection; the protocol itself lives in Store.wsMessage. */
    private inner class SocketListener : WebSocketListener() {
        private var socket: Store.Socket? = null
        override fun onOpen(webSocket: WebSocket, response: Response) { socket = Store.Socket(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { socket?.let { store.wsMessage(it, text) } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() { socket?.let { store.wsClosed(it) } }
    }
}

/** Runs the stub alone: `StubServerKt [port] [partSize]`; prints the base URL and trust store, then serves until killed. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.getOrNull(0)?.toIntOrNull() ?: 0, args.getOrNull(1)?.toIntOrNull() ?: StubServer.DEFAULT_PART_SIZE)
    println("stub server (in-memory stand-in, not the real server): ${server.baseUrl}")
    println("trust store: ${server.trustStore.absolutePath} (PKCS12, password ${StubServer.TRUST_STORE_PASSWORD})")
    Thread.currentThread().join()
}
