/*
 * Serves fixed responses for the engine and service tests on a free loopback port, using a thread
 * pool so that a slow download does not hold up other requests. Every request records its Cookie
 * and Referer before it is answered; a header that is absent is stored as null. /page names media
 * in four ways, /plain names none, /missing.mp4 is a 404, /slow.mp4 streams in paced chunks, and
 * any other path gets 1000 zero bytes as video/mp4.
 */
package com.valvolia.mediadownloader

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** The HTTP server of the engine and service tests, on 127.0.0.1; keeps the last request's headers. */
internal class LocalServer {
    /**
     * Volatile because server threads write it while the test thread reads it.
     */
    @Volatile var headers: Map<String, String?> = emptyMap()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            headers = listOf("Cookie", "Referer").associateWith { exchange.requestHeaders.getFirst(it) }
            try {
                when (exchange.requestURI.path) {
                    "/page" -> send(exchange, "text/html", PAGE.toByteArray())
                    "/plain" -> send(exchange, "text/html", "<title>None</title>".toByteArray())
                    "/missing.mp4" -> exchange.sendResponseHeaders(404, -1)
                    "/slow.mp4" -> {
                        exchange.responseHeaders.add("Content-Type", "video/mp4")
                        // Length 0 means a chunked body of unknown length: 40 writes of 16384
                        // bytes make 655360 bytes over about 2 s.
                        exchange.sendResponseHeaders(200, 0)
                        repeat(40) {
                            exchange.responseBody.write(ByteArray(16_384))
                            exchange.responseBody.flush()
                            Thread.sleep(50)
                        }
                    }
                    else -> send(exchange, "video/mp4", ByteArray(1000))
                }
            } catch (_: IOException) {
                // The client went away (a cancelled download).
            }
            // Closed on every path, including after the client has gone away.
            exchange.close()
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun stop() = server.stop(0)

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private companion object {
        /**
         * og:video /b.mp4 and the source b.mp4 both resolve to the same URL under /page. og:title
         * overrides the title T, and with no og:image the poster p.jpg becomes the thumbnail.
         */
        const val PAGE = """<html><head><title>T</title><meta property="og:title" content="Two clips">
<meta property="og:video" content="/b.mp4"></head><body><video src="a.webm" poster="p.jpg"></video>
<video><source src="b.mp4" type="video/mp4"></video><audio src="c.m4a"></audio></body></html>"""
    }
}
