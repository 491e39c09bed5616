/*
 * Pins the RKSV receipt encoding against fixed values and against JCE and SHA-256 results computed
 * separately in the test.
 */
package de.lorroren.kasse.rksv

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.LocalDateTime
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** RKSV-Kodierung: Nutzdaten, Beträge, Umsatzzähler, JWS, QR-Code und Prüfwert. */
class RksvCodecTest {

    private val schluessel = ByteArray(32) { (it * 7).toByte() }
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
    private fun payload(kasse: String, nr: String) = RksvCodec.payload(kasse, nr,
        LocalDateTime.of(2024, 3, 10, 12, 5, 9), longArrayOf(1234, 5, -250, 0, 100000), "Zmbl", "1A2B", "dmVy")

    @Test
    fun nutzdatenUndBetraege() {
        // Cents print with a comma and two decimals, so 1234 gives 12,34, 5 gives 0,05 and -250
        // gives -2,50.
        assertEquals("_R1-AT1_K1_7_2024-03-10T12:05:09_12,34_0,05_-2,50_0,00_1000,00_Zmbl_1A2B_dmVy", payload("K1", "7"))
        // Underscores would split the payload fields, and an empty receipt number is refused as
        // well.
        for ((k, n) in listOf("K_1" to "7", "K1" to "", "K1" to "7_"))
            assertThrows(IllegalArgumentException::class.java) { payload(k, n) }
        for (c in longArrayOf(0, 5, -5, 1234, -100000)) assertEquals(c, RksvCodec.cent(RksvCodec.betrag(c)))
        for (b in listOf("12,3", "12", "1,2,3", ",00", "x,00"))
            assertThrows(b, NumberFormatException::class.java) { RksvCodec.cent(b) }
    }

    @Test
    fun umsatzzaehlerAes256Icm() {
        // The counter IV is the first 16 bytes of SHA-256 over the till ID and receipt number
        // joined, here K17.
        val iv = IvParameterSpec(sha256("K17").copyOf(16))
        for (c in longArrayOf(123456, -789)) {
            val feld = RksvCodec.zaehlerVerschluesseln(c, "K1", "7", schluessel)
            val aes = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(schluessel, "AES"), iv) }
            // The turnover counter is the 8-byte big-endian value under AES-CTR, Base64-encoded;
            // the negative case checks sign handling.
            assertEquals(B64.encode(aes.doFinal(ByteBuffer.allocate(8).putLong(c).array())), feld)
            assertEquals(c, RksvCodec.zaehlerEntschluesseln(feld, "K1", "7", schluessel))
        }
    }

    @Test
    fun jwsQrVerkettungUndPruefwert() {
        val p = payload("K1", "7")
        val sig = ByteArray(64) { 0xFB.toByte() }
        val jws = RksvCodec.jws(p, sig)
        val (kopf, nutz) = jws.split('.')
        assertEquals("{\"alg\":\"ES256\"}" to p, String(RksvCodec.b64UrlDecode(kopf)) to String(RksvCodec.b64UrlDecode(nutz)))
        // The hash covers the JWS signing input, which is header and payload joined by a dot.
        assertArrayEquals(sha256("$kopf.$nutz"), RksvCodec.hash(p))
        assertEquals(p + "_" + B64.encode(sig), RksvCodec.qrCode(jws))
        val aus = RksvCodec.jwsAusgefallen(p)
        assertTrue(RksvCodec.istAusgefallen(aus) && !RksvCodec.istAusgefallen(jws))
        // A failed-device JWS puts a fixed Base64 text where the QR code would carry the
        // signature.
        assertEquals(p + "_U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg==", RksvCodec.qrCode(aus))
        // The chaining value is the first 8 bytes of SHA-256 over the whole JWS text.
        assertEquals(B64.encode(sha256(jws).copyOf(8)), RksvCodec.verkettung(jws))
        val text = B64.encode(schluessel)
        // The check value is the first 3 bytes of SHA-256 over the Base64 key text.
        assertEquals(B64.encode(sha256(text).copyOf(3)), RksvCodec.pruefwert(text))
    }
}
