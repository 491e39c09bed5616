package de.lorroren.kasse.rksv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** ServerApi: welche Antworten als Netzfehler (später erneut versuchen) und welche als Serverfehler gelten. */
class ServerApiTest {

    @Test
    fun fehlerZuordnung() {
        val antworten = ArrayDeque<Pair<Int, String>>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                val (status, text) = antworten.removeFirst()
                val b = text.toByteArray()
                x.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
                x.responseBody.use { it.write(b) }
            }
            start()
        }
        val api = ServerApi("http://127.0.0.1:${server.address.port}/", "geheim")
        fun fehler(status: Int, text: String): Throwable {
            antworten.add(status to text)
            return runCatching { api.stand() }.exceptionOrNull()!!
        }
        try {
            // 5xx und 429: Netzfehler, die Kasse bleibt offline und versucht es später.
            for (s in listOf(500, 503, 429)) assertTrue(fehler(s, "{}") is NetzFehler)
            // 4xx: Serverfehler mit error.message, sonst message, sonst dem Status.
            val f = fehler(422, """{"error":{"message":"Zertifikat passt nicht"},"message":"x"}""") as ServerFehler
            assertEquals(422 to "Zertifikat passt nicht", f.status to f.message)
            assertEquals("Nicht gekoppelt", fehler(401, """{"message":"Nicht gekoppelt"}""").message)
            assertEquals("Server antwortet mit 404.", (fehler(404, "") as ServerFehler).message)
            // 2xx ohne JSON-Objekt ist ebenfalls ein Serverfehler.
            assertEquals(200, (fehler(200, "ok") as ServerFehler).status)
        } finally {
            server.stop(0)
        }
        // Niemand antwortet: Netzfehler.
        assertTrue(runCatching { api.stand() }.exceptionOrNull() is NetzFehler)
    }
}
