/*
 * Tests Belegkette with an in-memory Kassenstand, an Ablage that stores nothing and a temporary
 * error file. The Signierer returns its input padded or cut to 64 bytes, and throws while karte is
 * false to imitate a missing card; hinweis collects notices. beleg creates a receipt at a given
 * time with up to five amounts, padded to five, and arten lists the types of open receipts in
 * order. The tests cover start and clock rules, zero receipts, month and year receipts, outage,
 * reconciliation and chunked upload.
 */
package de.lorroren.kasse.rksv

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regeln der Belegkette: Start, Uhrzeit, Nullbelege, Nachholbelege, Ausfall, Abgleich, Übertragung. */
class BelegketteTest {

    private val hinweise = ArrayList<String>()
    private var karte = true
    /**
     * copyOf(64) pads short input with zeros and cuts longer input.
     */
    private val signierer = Signierer { check(karte) { "Karte antwortet nicht" }; it.copyOf(64) }
    private val stand = Kassenstand().apply {
        // The AES key is the bytes 0 to 31.
        kassenId = "K1"; aesSchluessel = B64.encode(ByteArray(32) { it.toByte() }); zertSerie = "1A2B"
    }
    /**
     * The temporary file is deleted when the JVM exits.
     */
    private val fehlerDatei = File.createTempFile("fehler", ".txt").apply { deleteOnExit() }
    private val kette = Belegkette(stand, object : Ablage {
        override fun speichern(stand: Kassenstand) {}
        override fun depAnhaengen(jws: String) {}
    }, fehlerDatei).apply { hinweis = { hinweise += it } }

    /**
     * Missing amounts are padded with 0 by copyOf(5).
     */
    private fun beleg(art: String, zeit: String, vararg b: Long) =
        kette.erstellen(art, b.copyOf(5), null, signierer, LocalDateTime.parse(zeit))

    private fun arten() = stand.offen.map { it.art }

    @Test
    fun startUhrzeitNullbelegeUndVerkettung() {
        // A normal receipt before the start receipt throws, and so does a second start.
        assertThrows(IllegalStateException::class.java) { beleg("normal", "2024-03-10T12:00") }
        val start = beleg("start", "2024-03-10T12:00")
        assertThrows(IllegalStateException::class.java) { beleg("start", "2024-03-10T12:01") }
        // Every zero-receipt type other than start rejects a non-zero amount, here 1 in the fifth
        // slot.
        for (art in Belegkette.NULL_ARTEN - "start")
            assertThrows(IllegalArgumentException::class.java) { beleg(art, "2024-03-10T12:01", 0, 0, 0, 0, 1) }
        // 5 Minuten zurück sind erlaubt, mehr nicht.
        val b = beleg("normal", "2024-03-10T11:55", 1234)
        // 11:55 is exactly five minutes before the start at 12:00, so it passes; 11:49:59 is more
        // than five minutes before both earlier receipts.
        assertThrows(IllegalStateException::class.java) { beleg("normal", "2024-03-10T11:49:59", 1) }
        assertEquals(listOf("start", "normal"), arten())
        // Der erste Beleg verkettet die Kassen-ID, jeder weitere den JWS davor.
        val f = RksvCodec.qrCode(b.jws).split('_')
        assertEquals(RksvCodec.verkettung("K1"), RksvCodec.qrCode(start.jws).split('_')[12])
        assertEquals(RksvCodec.verkettung(start.jws), f[12])
        // Decrypted with receipt number "2", the counter holds 1234, the sum after the start
        // receipt's 0.
        assertEquals(1234L, RksvCodec.zaehlerEntschluesseln(f[10], "K1", "2", stand.schluessel()))
    }

    @Test
    fun monatsUndJahresbelege() {
        beleg("start", "2024-11-20T10:00")
        beleg("normal", "2024-12-02T09:00", 500)
        // The December receipt first inserted a month receipt for November, so monatsbeleg records
        // 2024-11.
        assertEquals("2024-11", stand.monatsbeleg)
        val jetzt = { t: String -> kette.monatsbelegFaellig(signierer, LocalDateTime.parse("2024-12-31T$t")) }
        // On 31 December nothing is due at 23:49. At 23:50 a year receipt is created, and at 23:55
        // there is nothing left to do.
        assertNull(jetzt("23:49"))
        assertEquals("year", jetzt("23:50")?.art)
        assertNull(jetzt("23:55"))
        // The jump to December 2025 adds a single month receipt, and crossing into 2026 adds a
        // year receipt.
        beleg("normal", "2025-01-02T09:00", 1)
        beleg("normal", "2025-12-30T09:00", 1)
        beleg("normal", "2026-01-05T09:00", 1)
        assertEquals(listOf("start", "month", "normal", "year", "normal", "month", "normal", "year", "normal"), arten())
        // Each of the two year receipts adds a notice.
        assertEquals(2, hinweise.count { it.startsWith("Der Jahresbeleg") })
    }

    @Test
    fun ausfallSammelbelegUndSchluss() {
        beleg("start", "2024-03-10T12:00")
        // With the card failing, receipts are still created but marked as failed. Two failing
        // receipts give only one notice, and ausfallSeit keeps the time of the first.
        karte = false
        val a = beleg("normal", "2024-03-10T12:01", 100)
        beleg("normal", "2024-03-10T12:02", 100)
        assertTrue(RksvCodec.istAusgefallen(a.jws))
        assertEquals("2024-03-10T12:01:00" to 1, stand.ausfallSeit to hinweise.size)
        // A closing receipt is refused while the outage lasts.
        assertThrows(IllegalStateException::class.java) { beleg("close", "2024-03-10T12:03") }
        // Karte wieder da, im neuen Monat: erst der Sammelbeleg, dann der nachgeholte Monatsbeleg.
        karte = true
        beleg("close", "2024-04-01T08:00")
        // The closing receipt in April is preceded by the collective receipt and the overdue March
        // month receipt.
        assertEquals(listOf("start", "normal", "normal", "collective", "month", "close"), arten())
        assertTrue(stand.ausfallSeit == null && stand.geschlossen)
        assertThrows(IllegalStateException::class.java) { beleg("normal", "2024-04-01T08:01", 1) }
    }

    @Test
    fun abgleichen() {
        beleg("start", "2024-03-10T12:00")
        beleg("normal", "2024-03-10T12:01", 1)
        fun server(n: Long) = JSONObject().put("last_sequence", n).put("turnover_cents", 777).put("last_jws", "a.b.c")
            .put("last_signed_at", "2024-03-11T10:00:00").put("status", "outage")
        // Locally two receipts exist. A server sequence of 2 or 0 gives null, and 1 or 5 gives a
        // report while receipts are still open, with the local number left at 2.
        assertNull(kette.abgleichen(server(2)))
        assertNull(kette.abgleichen(server(0)))
        assertNotNull(kette.abgleichen(server(1)))
        assertNotNull(kette.abgleichen(server(5)))
        assertEquals(2L, stand.nummer)
        stand.offen.clear()
        // With nothing open, a server ahead at 5 is adopted: its sequence, turnover, last JWS and
        // signing time become the local state, and the signing time is stored as ausfallSeit
        // because the status is outage.
        assertNotNull(kette.abgleichen(server(1)))
        assertNull(kette.abgleichen(server(5)))
        assertEquals(listOf(5L, 777L, "a.b.c", "2024-03-11T10:00:00"),
            listOf(stand.nummer, stand.umsatz, stand.letzterJws, stand.ausfallSeit))
    }

    @Test
    fun hochladenInBloeckenUndAbgelehnterOfflineVerkauf() {
        beleg("start", "2024-03-10T12:00")
        // Start plus 149 receipts makes 150. The fourth of the 149 (it == 3), receipt number 5,
        // carries an order with a wrong total.
        repeat(149) { kette.erstellen("normal", longArrayOf(1, 0, 0, 0, 0), null, signierer,
            LocalDateTime.parse("2024-03-10T12:00"), if (it == 3) """{"total_cents":9}""" else null) }
        // The last ten receipts, which the server never accepts.
        val liegen = stand.offen.drop(140).map { it.uuid }
        val bloecke = ArrayList<Int>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                val a = JSONObject(x.requestBody.readBytes().decodeToString()).getJSONArray("receipts")
                val belege = (0 until a.length()).map { a.getJSONObject(it) }
                bloecke += belege.size
                // The server accepts receipts up to the first one with an order, except those in
                // liegen. If an order is present it answers 422 with an error naming that receipt.
                val auftrag = belege.indexOfFirst { it.has("order") }
                val antwort = JSONObject().put("accepted", JSONArray(belege.take(if (auftrag < 0) 999 else auftrag)
                    .map { it.getString("device_uuid") }.filter { it !in liegen }.map { JSONObject().put("device_uuid", it) }))
                if (auftrag >= 0) antwort.put("error", JSONObject().put("message", "Offline-Verkauf: Summe falsch")
                    .put("device_uuid", belege[auftrag].getString("device_uuid")))
                val b = antwort.toString().toByteArray()
                x.sendResponseHeaders(if (auftrag < 0) 200 else 422, b.size.toLong())
                x.responseBody.use { it.write(b) }
            }
            start()
        }
        try {
            // hochladen returns the number of accepted receipts.
            assertEquals(140, kette.hochladen(ServerApi("http://127.0.0.1:${server.address.port}", "g")))
        } finally {
            server.stop(0)
        }
        // The first block of 100 stops at receipt 5, after 4 accepted. Since the next block of 100
        // is fully accepted, receipt 5 was sent again without its order. The block of 46 leaves
        // the 10 in liegen, and a final block of those 10 ends the upload: 4 + 100 + 36 = 140.
        assertEquals(listOf(100, 100, 46, 10), bloecke)
        assertEquals(liegen, stand.offen.map { it.uuid })
        // The error file gets the receipt number, the server's message and the rejected order
        // JSON.
        assertTrue(fehlerDatei.readText().contains("Beleg 5: Offline-Verkauf: Summe falsch\n{\"total_cents\":9}"))
        assertTrue(hinweise.single().contains("Beleg Nr. 5"))
    }
}
