/*
 * Tests Signaturkarte on scripted channels and Kartensignierer on simulated stub cards. Kanal
 * checks every APDU against the next step in hex and returns its reply, so both the order and the
 * number of commands are fixed. Stecker wraps a stub card and fails on demand through flags shared
 * with the test. The last test signs an RKSV payload through the stub card reader and checks it
 * against the card certificate with Java's SHA256withECDSA.
 */
package de.lorroren.kasse.karte

import de.lorroren.kasse.karte.KartenprotokollTest.Companion.h
import de.lorroren.kasse.karte.KartenprotokollTest.Companion.hex
import de.lorroren.kasse.rksv.RksvCodec
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Signaturkarten
import java.math.BigInteger
import java.security.Signature
import java.security.cert.CertificateFactory
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignaturkarteTest {

    /** Karte nach Drehbuch: jede APDU muss der erwarteten gleichen, dann kommt die Antwort. */
    private class Kanal(atr: String, vararg schritte: Pair<String, String>) : KartenKanal {
        /**
         * Steps are used in order; removeFirst throws if the card gets more APDUs than scripted.
         */
        val ablauf = ArrayDeque(schritte.toList())
        /**
         * close sets this flag, so a test can prove the channel was closed.
         */
        var zu = false
        override val leser = "L"
        override val atr = h(atr)
        override fun senden(apdu: ByteArray): ByteArray =
            ablauf.removeFirst().let { (c, r) -> assertEquals(c, hex(apdu)); h(r) }
        override fun anwesend() {}
        override fun close() { zu = true }
    }

    @Test
    fun signaturkarte() {
        // This selection of two files is repeated in the script before each PIN or signing step.
        val mfDf = arrayOf("00A4000C023F00" to "9000", "00A4000C02DF01" to "9000")
        // The DER header declares 0x128 = 296 content bytes, so the certificate is 300 bytes. It
        // is read as 256 bytes plus 64, and the 20 padding bytes are cut off.
        val zert = "30820128" + "AB".repeat(296)
        val hash = "11".repeat(32)
        val sig = "5A".repeat(64)
        // CardOS 5.3: Zertifikat über zwei Lesevorgänge (6Cxx mit neuem Le, Auffüllung abgeschnitten),
        // PIN als BCD-Block an 81, Signatur über 61xx eingesammelt
        val karte = Signaturkarte.oeffnen(Kanal("3BDF18008131FE58803190524102",
            "00A4040C07D0400000220001" to "9000", *mfDf, "00A4000C02C000" to "9000",
            "00B0000000" to zert.take(512) + "9000", "00B0010000" to "6C40",
            "00B0010040" to zert.drop(512) + "00".repeat(20) + "9000",
            *mfDf, "0020008108241234FFFFFFFFFF" to "63C2",
            *mfDf, "0020008108241234FFFFFFFFFF" to "9000", "002A9E9A20${hash}40" to "6140", "00C0000040" to sig + "9000",
            *mfDf, *mfDf))
        assertEquals(zert, hex(karte.zertifikat()))
        // The reply 63C2 is read as two tries left.
        assertEquals(2, karte.pinPruefen("1234"))
        assertEquals(sig, hex(karte.signieren("1234", h(hash))))
        // A PIN with a non-digit or with five digits is rejected with restVersuche -1.
        for (falsch in listOf("12a4", "12345")) assertEquals(-1, assertThrows(PinFehler::class.java) { karte.pinPruefen(falsch) }.restVersuche)
        // ACOS-ID (veraltet): Referenz 8A; alte ACOS: ASCII-Block nach MSE, gesperrt
        val id = Signaturkarte.oeffnen(Kanal("3BDF96FF910131FE4680319052410264050200AC73D622C017",
            "00A4040C07D0400000220001" to "9000", *mfDf, "002000 8A 08 26123456FFFFFFFF".replace(" ", "") to "9000"))
        // pinPruefen returns null on success; this card is flagged as veraltet.
        assertTrue(id.veraltet)
        assertNull(id.pinPruefen("123456"))
        // For the old card, the reply to the PIN block means it is locked, and the message must
        // say "gesperrt".
        val alt = Signaturkarte.oeffnen(Kanal("3BBF11008131FE45455041", "00A4040C07A0000001184543" to "9000",
            "00A4000C023F00" to "9000", "00A4000C02DF70" to "9000", "002241B606840188800144" to "9000",
            "00200081083132333400000000" to "6983"))
        assertTrue(assertThrows(KartenFehler::class.java) { alt.pinPruefen("1234") }.message!!.contains("gesperrt"))
        val fremd = Kanal("3B8000")
        // An ATR no card type matches makes oeffnen throw, and the channel must be closed.
        assertThrows(KartenFehler::class.java) { Signaturkarte.oeffnen(fremd) }
        assertTrue(fremd.zu)
    }

    @Test
    fun kartensignierer() {
        val a = Signaturkarten.A
        var falsch = false
        var alleWeg = false
        var aufrufe = 0
        var zertWeg = false
        var geschlossen = 0
        // Stecker fails when weg, alleWeg or zertWeg says so and counts every close in
        // geschlossen.
        class Stecker(val k: Signaturkarten.Karte) : KartenKanal {
            var weg = false
            override val leser = "L"
            override val atr = k.zuruecksetzen()
            override fun senden(apdu: ByteArray) = when {
                // The second byte 0xB0 is READ BINARY, so zertWeg only breaks certificate reads.
                weg || alleWeg || (zertWeg && apdu[1] == 0xB0.toByte()) -> throw KartenFehler("Karte weg")
                falsch && apdu[1].toInt() == 0x20 -> h("63C1")
                else -> k.apdu(apdu)
            }
            override fun anwesend() {}
            override fun close() { geschlossen++ }
        }
        // pruefen returns a message naming both serials when the inserted card is not the one
        // reported.
        assertTrue(Kartensignierer("5F00BA55") { Stecker(a) }.pruefen()!!
            .contains("andere Signaturkarte (1A2B3C4D5E6F) als die gemeldete (5F00BA55)"))
        // Zertifikat nicht lesbar: die geöffnete Karte wird wieder geschlossen
        zertWeg = true
        Kartensignierer(a.serie) { Stecker(Signaturkarten.B) }.pruefen()
        // Both pruefen calls closed their channel: the first after the serial mismatch, the second
        // after the failed certificate read.
        assertEquals(2, geschlossen)
        zertWeg = false

        lateinit var offen: Stecker
        // Counts opened channels; offen always holds the latest one.
        val s = Kartensignierer(a.serie) { aufrufe++; Stecker(a).also { offen = it } }
        assertNull(s.pinSetzen(a.pin))
        val hash = ByteArray(32) { it.toByte() }
        // falscher PIN beim Signieren: PIN gelöscht, die Karte wird nicht weiter probiert
        falsch = true
        // 63C1 gives restVersuche 1, and the stored PIN is dropped.
        assertEquals(1, assertThrows(PinFehler::class.java) { s.signieren(hash) }.restVersuche)
        assertFalse(s.hatPin)
        // Without a PIN, signieren repeats the wrong-PIN message instead of asking the card again.
        assertEquals("Falscher PIN – noch 1 Versuch(e).", assertThrows(KartenFehler::class.java) { s.signieren(hash) }.message)
        falsch = false
        assertNull(s.pinSetzen(a.pin))
        // Trennung: einmal neu verbinden und weiter; fällt auch die neue Verbindung aus, Fehler
        offen.weg = true
        // After the open channel drops, one reconnect lets signing go on and return 64 bytes.
        assertEquals(64, s.signieren(hash).size)
        alleWeg = true
        assertThrows(KartenFehler::class.java) { s.signieren(hash) }
        // Three channels are opened over the whole sequence.
        assertEquals(3, aufrufe)
    }

    @Test
    fun belegMitLeserSignieren() {
        val a = Signaturkarten.A
        Kartenlesegeraet.anstecken(a)
        val s = Kartensignierer(a.serie) { Kartenleser(RuntimeEnvironment.getApplication()).oeffnen() }
        assertNull(s.pinSetzen(a.pin))
        val payload = RksvCodec.payload("K1", "7", LocalDateTime.of(2025, 3, 1, 12, 0), longArrayOf(1250, 0, 0, 0, 0),
            "AAAAAAAAAAA=", a.serie, RksvCodec.verkettung("K1"))
        val rs = s.signieren(RksvCodec.hash(payload))
        // Encodes a DER INTEGER. BigInteger(1, b).toByteArray adds a leading zero when the top bit
        // is set, which keeps the value positive; the length fits in one byte.
        fun zahl(b: ByteArray) = BigInteger(1, b).toByteArray().let { byteArrayOf(2, it.size.toByte()) + it }
        val folge = zahl(rs.copyOf(32)) + zahl(rs.copyOfRange(32, 64))
        val pruefer = Signature.getInstance("SHA256withECDSA")
        pruefer.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(a.zertifikat.inputStream()))
        pruefer.update(RksvCodec.signierEingabe(payload).toByteArray())
        // The card returns r and s as 32 bytes each; they are wrapped in a DER SEQUENCE for Java's
        // verifier.
        assertTrue(pruefer.verify(byteArrayOf(0x30, folge.size.toByte()) + folge))
    }
}
