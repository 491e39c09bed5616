/*
 * Drives a CCID card reader by wrapping each command in a message with a 10-byte header, sending
 * it through [Transport] and reading back the reply that carries the same sequence number.
 * [einschalten] must run first: it powers the card on, stores the ATR, parses it with [Atr] and
 * uses the level bits of [dwFeatures] to choose how [senden] handles APDUs. The choices are
 * passing them straight to the reader, adjusting them in [T0], or handing [xfr] to `T1`. The
 * sequence counter, the ATR and the chosen protokoll are state shared by all calls. The
 * companion's `features` reads `dwFeatures` from raw USB descriptors.
 */
package de.lorroren.kasse.karte

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException

/**
 * Steuert einen kontaktbehafteten CCID-Smartcard-Leser (USB-Klasse 0x0B).
 *
 * Der Leser nimmt entweder ganze APDUs an oder erwartet, dass das
 * Protokoll T=0 bzw. T=1 hier umgesetzt wird; das hängt von den Feature-Bits der
 * Klassenbeschreibung ab. Welcher Fall vorliegt, steht im [dwFeatures] der
 * CCID-Beschreibung und wird bei [einschalten] umgesetzt.
 *
 * Die USB-Schicht ist über [Transport] abstrahiert.
 */
class Ccid(
    private val usb: Transport,
    private val dwFeatures: Int,
    override val leser: String,
) : KartenKanal {

    /** Schnittstelle zur USB-Übertragung eines einzelnen CCID-Blocks. */
    interface Transport : Closeable {
        @Throws(KartenFehler::class)
        fun schreiben(daten: ByteArray)
        fun lesen(timeoutMs: Int): ByteArray
    }

    override var atr: ByteArray = ByteArray(0)
        private set
    private var protokoll: Protokoll? = null
    private var seq = 0

    /**
     * Holds the reply header fields as unsigned values. The sequence number is kept only so that
     * [befehl] can match the reply to its request.
     */
    private class Roh(val typ: Int, val seq: Int, val status: Int, val fehler: Int, val daten: ByteArray)
    private class Antwort(val typ: Int, val status: Int, val fehler: Int, val daten: ByteArray) {
        /**
         * Bits 0–1 of the status give the card state, and bits 6–7 give the command result. For
         * example, status 0x42 gives kartenStatus 2 (treated as no card) and befehlStatus 1
         * (failed).
         */
        val kartenStatus get() = status and 3
        val befehlStatus get() = (status shr 6) and 3
        val fehlgeschlagen get() = befehlStatus == 1
    }

    /** Schaltet die Karte ein und bestimmt die Übertragungsebene. */
    @Throws(KartenFehler::class)
    fun einschalten() {
        // Power-on allows 8 s. The data in the reply is taken as the ATR, and an empty reply is an
        // error.
        val a = befehl(MSG_POWER_ON, ByteArray(0), byteArrayOf(0, 0, 0), 8000)
        if (a.daten.isEmpty()) throw KartenFehler("Die Karte antwortet nicht (kein ATR).")
        atr = a.daten
        val info = Atr(atr)
        // The level is picked from bits 16–18 of dwFeatures. For example, 0x000204BA & 0x70000 =
        // 0x20000 selects the APDU level, so the APDU is passed through unchanged. A value of 0
        // falls through to the error.
        protokoll = when (dwFeatures and EBENE_MASKE) {
            EBENE_APDU, EBENE_APDU_ERW -> ApduEbene()
            EBENE_TPDU -> {
                val t1 = info.t1
                // Parameters are sent only when the reader does not set them itself (bit 0x2
                // clear). Likewise, ifsdSetzen is called only when bit 0x400 is clear.
                if (dwFeatures and FEAT_AUTO_PARAMETER == 0) parameterSetzen(info, t1)
                if (t1) T1(::xfr, info.ifsc).also {
                    if (dwFeatures and FEAT_AUTO_IFSD == 0) it.ifsdSetzen()
                } else T0()
            }
            else -> throw KartenFehler(
                "Dieser Kartenleser wird nicht unterstützt (CCID-Zeichenebene). " +
                    "Bitte einen Leser wie ACS ACR39U verwenden.",
            )
        }
    }

    @Throws(KartenFehler::class)
    private fun parameterSetzen(a: Atr, t1: Boolean) {
        // Fi/Di come from TA1 only if TA2 exists or the reader negotiates by itself (automatic
        // PPS or negotiation). Otherwise 0x11 is used.
        val fi0 = if (a.ta2 != null || (dwFeatures and (FEAT_AUTO_NEGOTIATION or FEAT_AUTO_PPS)) != 0) (a.ta1 ?: 0x11) else 0x11
        // The T=1 block has 7 bytes and the T=0 block has 5. Inverse convention sets bit 1 of the
        // second byte. A missing TB3 becomes 0x4D and a missing TC1 becomes 0.
        val sp: ByteArray = if (t1) {
            byteArrayOf(
                fi0.toByte(),                          // bmFindexDindex
                (if (a.inverse) 0x12 else 0x10).toByte(),
                (a.tc1 ?: 0).toByte(),                 // EGT
                (a.tb3 ?: 0x4D).toByte(),              // bWaitingIntegers (BWI/CWI)
                0,                                     // ClockStop
                a.ifsc.toByte(),                       // IFSC
                0,
            )
        } else {
            byteArrayOf(
                fi0.toByte(),
                (if (a.inverse) 0x02 else 0x00).toByte(),
                (a.tc1 ?: 0).toByte(),
                0x0A,
                0,
            )
        }
        // The first param byte selects protocol 1 or 0. pruefen is false so that a failure
        // produces the message below with the reader's error code.
        val r = befehl(MSG_SET_PARAMETERS, sp,
            byteArrayOf((if (t1) 1 else 0).toByte(), 0, 0), 3000, pruefen = false)
        if (r.fehlgeschlagen)
            throw KartenFehler("Der Kartenleser übernimmt die Kartenparameter nicht (Fehler ${r.fehler}).")
    }

    @Throws(KartenFehler::class)
    override fun senden(apdu: ByteArray): ByteArray =
        (protokoll ?: throw KartenFehler("Karte nicht eingeschaltet.")).senden(apdu)

    @Throws(KartenFehler::class)
    override fun anwesend() {
        // pruefen is false, so only card state 2 counts as removal. Any other failed status
        // returns normally.
        if (befehl(MSG_SLOT_STATUS, ByteArray(0), byteArrayOf(0, 0, 0), 2000, pruefen = false).kartenStatus == 2)
            throw KartenFehler("Die Signaturkarte wurde entfernt.")
    }

    override fun close() {
        // Each step has its own try, so the USB link is closed even when power-off fails.
        try { befehl(MSG_POWER_OFF, ByteArray(0), byteArrayOf(0, 0, 0), 1000, pruefen = false) } catch (_: Exception) {}
        try { usb.close() } catch (_: Exception) {}
    }

    /**
     * Uses a 30 s timeout for each block and returns only the reply data.
     */
    internal fun xfr(block: ByteArray): ByteArray =
        befehl(MSG_XFR_BLOCK, block, byteArrayOf(0, 0, 0), 30000).daten

    private fun befehl(typ: Int, daten: ByteArray, param: ByteArray, timeoutMs: Int, pruefen: Boolean = true): Antwort {
        // The counter keeps growing, but the masked value wraps within 0–255.
        val s = seq++ and 0xFF
        val paket = ByteArray(10 + daten.size)
        paket[0] = typ.toByte()
        // Bytes 1–4 hold the data length in little-endian order. For example, 300 bytes give 2C 01
        // 00 00. Byte 5 is slot 0, and bytes 7–9 come from param, which needs at least 3 bytes.
        for (i in 0 until 4) paket[1 + i] = (daten.size shr (8 * i)).toByte()
        paket[5] = 0
        paket[6] = s.toByte()
        param.copyInto(paket, 7, 0, 3)
        daten.copyInto(paket, 10)
        usb.schreiben(paket)
        while (true) {
            val r = empfangen(timeoutMs)
            // A reply with a different sequence number is discarded, and reading continues.
            if (r.seq != s) continue
            val a = Antwort(r.typ, r.status, r.fehler, r.daten)
            // For each time-extension reply, a new empfangen call starts with the full timeout
            // again.
            if (a.befehlStatus == 2) continue // Zeitverlängerungsanforderung – weiter warten
            if (pruefen && a.fehlgeschlagen)
                throw KartenFehler(
                    when {
                        // Card state is checked before the error code, so an empty slot is
                        // reported first.
                        a.kartenStatus == 2 -> "Keine Karte im Leser."
                        r.fehler == 0xFE -> "Die Karte wurde entfernt."
                        r.fehler == 0xFF || r.fehler == 0xFD -> "Die Karte antwortet nicht (Zeitüberschreitung)."
                        else -> "Fehler des Kartenlesers (%02X).".format(r.fehler)
                    },
                )
            return a
        }
    }

    @Throws(KartenFehler::class, IOException::class)
    private fun empfangen(timeoutMs: Int): Roh {
        val puffer = ByteArrayOutputStream()
        // The total length is unknown until the 10-byte header has arrived. For example, a length
        // field of 2 gives gesamt = 12.
        var gesamt = -1
        val frist = System.currentTimeMillis() + timeoutMs
        while (gesamt < 0 || puffer.size() < gesamt) {
            // The deadline applies to the whole message rather than to each read. Empty chunks
            // keep the loop going until the deadline passes.
            val rest = (frist - System.currentTimeMillis()).toInt()
            if (rest <= 0) throw KartenFehler("Der Kartenleser antwortet nicht.")
            val chunk = usb.lesen(rest)
            if (chunk.isEmpty()) continue
            puffer.write(chunk)
            if (gesamt < 0 && puffer.size() >= 10) {
                gesamt = 10 + leu(puffer.toByteArray(), 1)
            }
        }
        // Any bytes past gesamt are dropped by copyOfRange.
        val z = puffer.toByteArray()
        return Roh(
            typ = z[0].toInt() and 0xFF,
            seq = z[6].toInt() and 0xFF,
            status = z[7].toInt() and 0xFF,
            fehler = z[8].toInt() and 0xFF,
            daten = z.copyOfRange(10, gesamt),
        )
    }

    private inner class ApduEbene : Protokoll {
        override fun senden(apdu: ByteArray) = xfr(apdu)
    }

    private inner class T0 : Protokoll {
        override fun senden(apdu: ByteArray): ByteArray {
            // Case encodings: CLA INS P1 P2 | Lc data | Le
            val komplett = when {
                // A 4-byte command gets P3 = 0 appended. If Lc + 6 equals the size, the trailing
                // Le is removed. For example, 00 A4 04 00 02 3F 00 00 has 8 bytes with Lc = 2, so
                // 7 bytes are sent.
                apdu.size == 4 -> apdu + byteArrayOf(0)
                apdu.size > 5 && (apdu[4].toInt() and 0xFF) + 6 == apdu.size -> apdu.copyOf(apdu.size - 1)
                else -> apdu
            }
            return xfr(komplett)
        }
    }

    companion object {
        const val MSG_POWER_ON = 0x62
        const val MSG_POWER_OFF = 0x63
        const val MSG_SLOT_STATUS = 0x65
        const val MSG_SET_PARAMETERS = 0x61
        const val MSG_XFR_BLOCK = 0x6F

        const val EBENE_MASKE = 0x70000
        const val EBENE_TPDU = 0x10000
        const val EBENE_APDU = 0x20000
        const val EBENE_APDU_ERW = 0x40000

        const val FEAT_AUTO_PARAMETER = 2
        const val FEAT_AUTO_NEGOTIATION = 0x40
        const val FEAT_AUTO_PPS = 0x80
        const val FEAT_AUTO_IFSD = 0x400

        private fun leu(b: ByteArray, o: Int) =
            (b[o].toInt() and 0xFF) or
                ((b[o + 1].toInt() and 0xFF) shl 8) or
                ((b[o + 2].toInt() and 0xFF) shl 16) or
                ((b[o + 3].toInt() and 0xFF) shl 24)

        /** dwFeatures aus der rohen USB-Beschreibung, bzw. null bei keiner CCID-Schnittstelle. */
        fun features(rohDeskriptoren: ByteArray): Int? {
            // Descriptors are walked by their length byte. A length below 2 stops the walk,
            // because the index would otherwise not advance.
            var i = 0
            var ccid = false
            while (i + 1 < rohDeskriptoren.size) {
                val laenge = rohDeskriptoren[i].toInt() and 0xFF
                val typ = rohDeskriptoren[i + 1].toInt() and 0xFF
                if (laenge < 2) break
                // Schnittstellenbeschreibung: Klasse 0x0B kennzeichnet CCID
                if (typ == 4 && i + 5 < rohDeskriptoren.size) {
                    // The flag is reset by every interface descriptor, so only a class descriptor
                    // that follows a CCID interface is used.
                    ccid = (rohDeskriptoren[i + 5].toInt() and 0xFF) == 0x0B
                }
                // CCID-Klassenbeschreibung: dwFeatures ab Versatz 40
                if (typ == 0x21 && ccid && laenge >= 54 && i + 44 <= rohDeskriptoren.size) {
                    // dwFeatures is read as four little-endian bytes at offset 40 of the class
                    // descriptor.
                    return leu(rohDeskriptoren, i + 40)
                }
                i += laenge
            }
            return null
        }
    }
}
