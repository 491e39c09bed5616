package de.lorroren.kasse.karte

import java.io.ByteArrayOutputStream

/**
 * T=1-Blockprotokoll über [xfr]: NAD 0, LRC, I-Block-Chaining in beide Richtungen,
 * Behandlung von S(IFS)- und S(WTX)-Anfragen der Karte, bis zu drei Versuche je Block.
 *
 * [ifsc] ist die anfängliche IFSC der Karte, die maximale Nutzlänge eines gesendeten
 * I-Blocks; die Karte kann sie per S(IFS request) ändern.
 */
class T1(private val xfr: (ByteArray) -> ByteArray, private var ifsc: Int) : Protokoll {
    /**
     * ns is the N(S) bit of our I-blocks (PCB bit 6), and nr is the N(R) bit sent in R-blocks (PCB
     * bit 4).
     */
    private var ns = 0
    private var nr = 0

    private fun block(pcb: Int, inf: ByteArray): ByteArray {
        // The block is laid out as NAD, PCB, LEN, then INF, then LRC. LEN is a single byte.
        val b = ByteArray(3 + inf.size + 1)
        b[0] = 0x00
        b[1] = pcb.toByte()
        b[2] = inf.size.toByte()
        inf.copyInto(b, 3)
        var lrc = 0
        for (i in 0 until b.size - 1) lrc = lrc xor (b[i].toInt() and 0xFF)
        b[b.size - 1] = lrc.toByte()
        return b
    }

    private fun gueltig(b: ByteArray): Boolean {
        // The XOR over the whole block, including the LRC, is zero when the block is intact.
        if (b.size < 4 || (b[2].toInt() and 0xFF) + 4 != b.size) return false
        var lrc = 0
        for (x in b) lrc = lrc xor (x.toInt() and 0xFF)
        return lrc == 0
    }

    /** IFSD 0xFE per S(IFS request) anmelden; Fehler werden ignoriert. */
    fun ifsdSetzen() {
        try {
            xfr(block(0xC1, byteArrayOf(0xFE.toByte())))
        } catch (e: KartenFehler) {
            // Leser ohne gültige Antwort: IFSD bleibt unverändert
        }
    }

    /** Ein Block-Austausch mit bis zu drei Versuchen; S(WTX request) wird bestätigt. */
    private fun tausch(erstes: ByteArray): ByteArray {
        var gesendet = erstes
        for (runde in 0 until 3) {
            val antwort = try {
                xfr(gesendet)
            } catch (e: KartenFehler) {
                null
            }
            if (antwort != null && gueltig(antwort)) {
                val pcb = antwort[1].toInt() and 0xFF
                if (pcb == 0xC3) {                    // S(WTX request) → S(WTX response)
                    // Echoes the WTX multiplier. The recursive exchange gets a fresh set of three
                    // attempts.
                    return tausch(block(0xE3, byteArrayOf(antwort[3])))
                }
                return antwort
            }
            // A missing or invalid reply triggers an R-block carrying nr, with at most three sends
            // in total.
            gesendet = block(0x81 or (nr shl 4), ByteArray(0))   // R-Block: Wiederholung anfordern
        }
        throw KartenFehler("Übertragungsfehler zur Signaturkarte (T=1).")
    }

    override fun senden(apdu: ByteArray): ByteArray {
        var off = 0
        var antwort: ByteArray
        while (true) {
            // For example, a 300-byte APDU with ifsc 254 is sent as 254 bytes with the chaining
            // bit 0x20, then 46 bytes.
            val teil = minOf(ifsc, apdu.size - off)
            val mehr = off + teil < apdu.size
            antwort = tausch(block((ns shl 6) or (if (mehr) 0x20 else 0), apdu.copyOfRange(off, off + teil)))
            var pcb = antwort[1].toInt() and 0xFF
            // The new IFSC is echoed in the S(IFS response) and applies to the chunks that follow.
            while (pcb == 0xC1) {                     // S(IFS request) der Karte
                val neueIfsc = antwort[3]
                ifsc = neueIfsc.toInt() and 0xFF          // darauf senden
                antwort = tausch(block(0xE1, byteArrayOf(neueIfsc)))
                pcb = antwort[1].toInt() and 0xFF
            }
            if (mehr) {
                if ((pcb and 0xC0) != 0x80) {
                    throw KartenFehler("Unerwartete Antwort der Signaturkarte (T=1, %02X).".format(pcb))
                }
                // An R-block whose N(R) differs from ns acknowledges the chunk. If N(R) equals ns,
                // the same chunk is resent.
                if (((pcb shr 4) and 1) != ns) { off += teil; ns = ns xor 1 }   // R(ack)
                continue
            }
            if ((pcb and 0xC0) != 0x80) break        // kein R-Block → Antwort
            if (((pcb shr 4) and 1) != ns) {
                throw KartenFehler("Unerwartete Antwort der Signaturkarte (T=1, R-Block).")
            }
            // R-Block mit gleicher Nummer: letzten Block wiederholen
        }
        // Toggled only once the last I-block of the command is accepted.
        ns = ns xor 1
        val out = ByteArrayOutputStream()
        while (true) {
            val pcb = antwort[1].toInt() and 0xFF
            if ((pcb and 0x80) != 0) {
                throw KartenFehler("Unerwartete Antwort der Signaturkarte (T=1, %02X).".format(pcb))
            }
            out.write(antwort, 3, antwort[2].toInt() and 0xFF)
            // The next expected block number is the card's N(S) flipped.
            nr = ((pcb shr 6) and 1) xor 1
            if ((pcb and 0x20) == 0) break
            // An R-block carrying nr requests the next chained block.
            antwort = tausch(block(0x80 or (nr shl 4), ByteArray(0)))
        }
        return out.toByteArray()
    }
}
