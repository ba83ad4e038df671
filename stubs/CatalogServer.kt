package com.taldevan.dinosoft

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * Stand-in for the catalog server: serves the files of stubs/catalog over HTTP on 127.0.0.1 at
 * an ephemeral port, 404 for anything else. At start it makes an Ed25519 key pair, fills its own
 * base URL into catalog.json (for "{base}") and serves those bytes with their signature as
 * catalog.json.sig (64 raw bytes). The APKs were built with aapt and signed with jarsigner.
 */
class CatalogServer(private val dir: File = File("stubs/catalog")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw public key (the last 32 bytes of its X.509 form) in Base64. */
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded.takeLast(32).toByteArray())
    private val catalog = File(dir, "catalog.json").readText().replace("{base}", url).toByteArray()
    private val signature = Signature.getInstance("Ed25519").run {
        initSign(keys.private)
        update(catalog)
        sign()
    }

    /** While set, an APK's response sends its headers, then waits for this before the body. */
    @Volatile
    var hold: CountDownLatch? = null

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when (path) {
                "/catalog.json" -> catalog
                "/catalog.json.sig" -> signature
                else -> File(dir, path).takeIf { it.isFile }?.readBytes()
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            if (path.startsWith("/apks/")) hold?.await()
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    /** Points the app at this server through the settings that CatalogConfig reads. */
    fun useAsCatalog() = apply {
        System.setProperty("dinosoft.catalog.url", url)
        System.setProperty("dinosoft.catalog.key", publicKey)
    }

    override fun close() = server.stop(0)
}
