/*
 * Tests ATR parsing, CCID framing over a scripted USB transport, and the T=1 block exchange, each
 * against a small mock. Leser queues the replies for each written block and hands them out on
 * lesen. rdr builds a reader reply to command c, copying c's sequence byte. The companion's h, hex
 * and blk convert hex text and append an XOR check byte, and SignaturkarteTest imports them too.
 */
package de.lorroren.kasse.karte

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regeln von ATR, CCID-Rahmen und T=1 an kleinen nachgebauten Gegenstellen. */
class KartenprotokollTest {

    /** Antwortet auf jeden geschriebenen CCID-Block mit den Blöcken aus [antwort]. */
    private class Leser(val antwort: (ByteArray) -> List<ByteArray>) : Ccid.Transport {
        /**
         * Every written block is kept in hex so the test can compare exactly what reached the
         * reader.
         */
        val gesendet = mutableListOf<String>()
        /**
         * Replies not yet read, taken in order. lesen fails the test if it is called when none is
         * left.
         */
        private val warte = ArrayDeque<ByteArray>()
        /**
         * The reader "writes" a block by queuing the replies from antwort, which a later lesen
         * then takes.
         */
        override fun schreiben(daten: ByteArray) { gesendet += hex(daten); warte += antwort(daten) }
        override fun lesen(timeoutMs: Int) = warte.removeFirstOrNull() ?: throw AssertionError("keine Antwort")
        override fun close() {}
    }

    /**
     * The data length sits in a single byte, so data must stay under 256 bytes. seq defaults to
     * byte 6 of the command, so the reply matches unless it is overridden.
     */
    private fun rdr(c: ByteArray, daten: String = "", status: Int = 0, fehler: Int = 0, seq: Int = c[6].toInt()) =
        h("80%02X000000 00%02X%02X%02X00".format(daten.length / 2, seq, status, fehler) + daten)

    @Test
    fun atr() {
        // All four fields come from one ATR, which shows TD and TB parsing across several
        // interface groups.
        Atr(h("3BDF18008131FE58 8031905241026405C903AC73B7B1D4 F0")).run {
            assertTrue(t1); assertEquals(0xFE, ifsc); assertEquals(0x58, tb3); assertEquals(0x18, ta1)
        }
        // TD1 nennt T=0, TA2 legt T=1 fest; ohne TA2 bleibt T=0
        assertTrue(Atr(h("3B901110 01")).t1)
        assertFalse(Atr(h("3B901100")).t1)
        // T=1-Gruppe ohne TA: IFSC 32; nur die erste T=1-Gruppe zählt
        Atr(h("3B808121 45")).run { assertTrue(t1); assertEquals(32, ifsc); assertEquals(0x45, tb3) }
        assertEquals(0x80, Atr(h("3B808191 80 11 20")).ifsc)
    }

    @Test
    fun ccidApduEbene() {
        // The mock answers commands starting with 0x62 with an ATR. Every other command gets its
        // data back with 9000 appended, after some noise.
        val usb = Leser { c ->
            if (c[0].toInt() == 0x62) listOf(rdr(c, "3B8000")) else {
                // fremde Sequenznummer, Zeitverlängerung, dann die Antwort in zwei Stücken mit Überhang
                val a = rdr(c, hex(c.copyOfRange(10, c.size)) + "9000")
                listOf(rdr(c, "6F00", seq = c[6] + 7), rdr(c, status = 0x80), a.copyOf(4), a.copyOfRange(4, a.size) + 0xEE.toByte())
            }
        }
        // The features word is the same value Ccid.features returns in the next test.
        val k = Ccid(usb, 0x204BA, "L")
        k.einschalten()
        assertEquals("3B8000", hex(k.atr))
        assertEquals("00B00000009000", hex(k.senden(h("00B0000000"))))
        // Only two blocks may be written, with sequence numbers 0 and 1. So the stray reply, the
        // time extension and the trailing byte are all skipped without resending.
        assertEquals(listOf("62000000000000000000", "6F050000000001000000 00B0000000".replace(" ", "")), usb.gesendet)
        // Fehler des Lesers
        for ((status, fehler, text) in listOf(Triple(0x42, 0xFE, "Keine Karte im Leser."),
            Triple(0x41, 0xFE, "Die Karte wurde entfernt."), Triple(0x40, 0xFF, "Zeitüberschreitung"), Triple(0x40, 5, "(05)"))) {
            // Each status and error pair must end in a KartenFehler whose message contains the
            // text; an unknown error code appears as two hex digits in brackets.
            val f = Ccid(Leser { c -> listOf(rdr(c, status = status, fehler = fehler)) }, 0x20000, "L")
            assertTrue(assertThrows(KartenFehler::class.java) { f.einschalten() }.message!!.contains(text))
        }
        // A presence check answered with status 2 must throw.
        val leer = Ccid(Leser { c -> listOf(rdr(c, status = 2)) }, 0x20000, "L")
        assertThrows(KartenFehler::class.java) { leer.anwesend() }
        assertTrue(assertThrows(KartenFehler::class.java) {
            // With features 0 the reader is rejected as not supported.
            Ccid(Leser { c -> listOf(rdr(c, "3B00")) }, 0, "L").einschalten()
        }.message!!.contains("nicht unterstützt"))
    }

    @Test
    fun ccidT0UndMerkmale() {
        // Counts 0x61 commands: the first succeeds, and every later one fails with error 7.
        var setzen = 0
        val usb = Leser { c -> when (c[0].toInt()) {
            0x62 -> listOf(rdr(c, "3B1096"))
            0x61 -> listOf(rdr(c, status = if (setzen++ == 0) 0 else 0x40, fehler = 7))
            else -> listOf(rdr(c, "9000"))
        } }
        // TPDU-Ebene ohne automatische Parameter, mit automatischem PPS: Fi/Di aus TA1
        val k = Ccid(usb, 0x10080, "L")
        // The first power-on sends a 0x61 parameter block before any APDU, as the sent list shows.
        k.einschalten()
        k.senden(h("0088000002AABB00"))
        k.senden(h("00440000"))
        assertEquals(listOf("6105000000000100000096 00000A00", "6F07000000000200000000880000 02AABB",
            "6F0500000000030000000044000000").map { it.replace(" ", "") }, usb.gesendet.drop(1))
        // Powering on again sends the parameter block once more, this time failing, and error 7
        // appears in the message.
        assertTrue(assertThrows(KartenFehler::class.java) { k.einschalten() }.message!!.contains("(Fehler 7)"))

        // Builds a 54-byte descriptor of type 0x21 whose bytes 40..43 hold f in little-endian
        // order.
        fun ccid(f: Int) = ByteArray(54).also { it[0] = 54; it[1] = 0x21; for (i in 0..3) it[40 + i] = (f shr 8 * i).toByte() }
        // The descriptor is found after other descriptors. A wrong type, a descriptor cut to 40
        // bytes, or a zero length at the start all give null.
        assertEquals(0x204BA, Ccid.features(h("090256000101008032 0904000002 0B000000") + ccid(0x204BA)))
        assertNull(Ccid.features(h("0904000002 FF000000") + ccid(0x204BA)))
        assertNull(Ccid.features(h("0904000002 0B000000") + ccid(1).copyOf(40)))
        assertNull(Ccid.features(h("0004000002")))
    }

    @Test
    fun t1() {
        // Erwarteter Block (ohne LRC) → Antwort der Karte
        val ablauf = ArrayDeque(listOf(
            "0020 04 00A4040C" to blk("00C3 01 02"),          // S(WTX)
            "00E3 01 02" to blk("0090 00"),                   // R(1): Teil quittiert
            "0060 04 04D04000" to blk("00C1 01 02"),          // S(IFS): ab jetzt 2 Byte
            "00E1 01 02" to blk("0080 00"),
            "0000 01 00" to blk("0020 02 AABB"),              // Antwort verkettet
            "0090 00" to h("0040 02 9000 00"),                // falsches LRC
            "0091 00" to blk("0040 02 9000"),                 // R-Block: Wiederholung
            "0040 02 00B0" to blk("0000 02 6A82"),            // nächster Befehl mit N(S) = 1
        ))
        // Each block sent is compared with the next scripted block with its LRC appended, and the
        // scripted answer is returned; IFSC starts at 4.
        val t1 = T1({ b ->
            val (erwartet, antwort) = ablauf.removeFirst()
            assertEquals(hex(blk(erwartet)), hex(b))
            antwort
        }, 4)
        // With IFSC 4 the 9-byte APDU goes out in chained parts, and the chained answer is joined
        // into AABB9000.
        assertEquals("AABB9000", hex(t1.senden(h("00A4040C04D0400000"))))
        assertEquals("6A82", hex(t1.senden(h("00B0"))))
        // Every scripted step must have been used.
        assertTrue(ablauf.isEmpty())
        var versuche = 0
        // A card that always answers a broken one-byte block is tried three times, then senden
        // throws.
        assertThrows(KartenFehler::class.java) { T1({ versuche++; h("00") }, 32).senden(h("00B0")) }
        assertEquals(3, versuche)
    }

    companion object {
        fun h(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        fun hex(b: ByteArray) = Signaturkarte.hex(b)
        /**
         * The LRC is the XOR of all bytes; folding from 0 gives 0 for empty input.
         */
        fun blk(s: String) = h(s).let { b -> b + b.fold(0) { x, y -> x xor y.toInt() }.toByte() }
    }
}
