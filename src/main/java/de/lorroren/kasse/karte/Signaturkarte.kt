/*
 * Drives a signature card through a KartenKanal that sends raw APDUs. oeffnen must run first:
 * erkennen picks the card type from the ATR and selects the signature application, and that type
 * then sets the file IDs, the PIN reference, the PIN block format and the signing sequence. The
 * certificate is read in chunks with READ BINARY and cached in zertifikat. signieren calls
 * pinPruefen, which builds the PIN block and sends VERIFY, and then sends PSO. Every command goes
 * through senden, which retries on 6C xx and collects 61 xx chains, and roh, which splits off the
 * status word.
 */
package de.lorroren.kasse.karte

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Zugriff auf die A-Trust-Signaturkarte (Registrierkassenkarte) über einen [KartenKanal].
 * Ablauf beim Signieren: SELECT MF, SELECT DF.SIG, [MSE] (nur Altkarte), VERIFY, PSO.
 * Antworten mit 61 xx werden per GET RESPONSE vollständig eingesammelt.
 */
class Signaturkarte private constructor(private val kanal: KartenKanal) : Closeable {

    /** Erkannter Kartentyp. */
    private enum class Typ { AcosId, CardOs53, Acos }

    /**
     * This is only a default until erkennen sets the real type.
     */
    private var typ: Typ = Typ.AcosId
    /**
     * A null ATR becomes an empty string, which matches none of the prefixes, so erkennen returns
     * false.
     */
    val atr: String = hex(kanal.atr ?: ByteArray(0))

    /** ATR gehört zu einer bekannt veralteten A-Trust-Karte. */
    val veraltet: Boolean = atr in ATR_VERALTET

    val leser: String get() = kanal.leser
    val kartentyp: String get() = when (typ) {
        Typ.AcosId -> "ACOS-ID"; Typ.CardOs53 -> "CardOS 5.3"; Typ.Acos -> "ACOS (alt)"
    }

    private fun erkennen(): Boolean {
        val istAcos = atr.startsWith("3BBF11008131FE45455041") || atr.startsWith("3BBF11008131FE454D4341")
        val istCardOs = atr.startsWith("3BDF18008131FE58803190") || atr.startsWith("3BDF18008131FE588031B05202046405C903AC73B7B1D422")
        val istId = atr.startsWith("3BDF") && "AC73D622C0" in atr

        if (istAcos) {
            typ = Typ.Acos
            return senden(apdu(0, 0xA4, 0x04, 0x0C, AID_SIG_ALT, -1)).sw == 0x9000
        }
        // With no pattern matching, false makes oeffnen throw and close the channel.
        if (!istCardOs && !istId) return false
        typ = if (istCardOs) Typ.CardOs53 else Typ.AcosId
        // Applet per AID wählen
        return senden(apdu(0, 0xA4, 0x04, 0x0C, AID_SIG_NEU, -1)).sw == 0x9000
    }

    fun anwesend() = kanal.anwesend()

    // DF.SIG und EF des Zertifikats (FID je Kartentyp).
    private val dfSig: ByteArray get() = if (typ == Typ.Acos) bytes(0xDF, 0x70) else bytes(0xDF, 0x01)
    private val efZert: ByteArray get() = if (typ == Typ.Acos) bytes(0xC0, 0x02) else bytes(0xC0, 0x00)

    /** Signatur-Zertifikat der Karte lesen (DER, ohne Padding). */
    fun zertifikat(): ByteArray {
        // A cached value exists only after an earlier read succeeded.
        zertifikat?.let { return it }
        waehle(MF)
        waehle(dfSig)
        waehle(efZert)
        val buf = ByteArrayOutputStream()
        var ziel = -1
        var offset = 0
        // P1/P2 carry the offset big-endian, so offset 512 gives P1 0x02 and P2 0x00. Le 0 asks
        // for up to 256 bytes.
        while (offset < 0x8000) {
            val a = senden(apdu(0, 0xB0, offset ushr 8, offset and 0xFF, null, 0))
            if (a.sw != 0x9000 && a.sw != 0x6282) break
            buf.write(a.daten)
            // The DER length is known once the header is there. For example, 30 82 03 1A gives 2 +
            // 2 + 0x031A = 798 bytes.
            if (ziel < 0 && buf.size() >= 4) ziel = derLaenge(buf.toByteArray())
            if (ziel > 0 && buf.size() >= ziel) break
            if (a.sw == 0x6282) break                            // up-to-EOF
            if (a.daten.size < 256) break                        // kürzere Antwort → Dateiende
            offset += 256
        }
        val daten = buf.toByteArray()
        if (ziel <= 0 || daten.size < ziel) throw KartenFehler("Das Zertifikat der Karte konnte nicht gelesen werden.")
        // Bytes past the DER length, such as file padding, are cut off before caching.
        return daten.copyOf(ziel).also { zertifikat = it }
    }

    /** Seriennummer des Signatur-Zertifikats (hex, ohne führende Nullen). */
    fun seriennummer(): String {
        val zert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(zertifikat())) as X509Certificate
        // For example, serial 0x0A1B becomes "A1B", and a zero serial becomes "0".
        return zert.serialNumber.toString(16).uppercase().trimStart('0').ifEmpty { "0" }
    }

    private var zertifikat: ByteArray? = null

    /** Länge einer DER-SEQUENCE — [kind][len1](2+len1) oder [kind][0x8n][len…](2+n+len); 0, wenn keine SEQUENCE. */
    private fun derLaenge(b: ByteArray): Int {
        // Short form: 30 45 gives 2 + 0x45 = 71. Long form: the low 7 bits of the second byte
        // count the length bytes that follow.
        if ((b[0].toInt() and 0xFF) != 0x30) return 0
        val n1 = b[1].toInt() and 0xFF
        if (n1 < 128) return 2 + n1
        val anz = n1 and 0x7F
        var len = 0
        for (i in 0 until anz) len = (len shl 8) or (b[2 + i].toInt() and 0xFF)
        return 2 + anz + len
    }

    /** PIN prüfen. Gibt null bei Erfolg, sonst Restversuche zurück. */
    fun pinPruefen(pin: String): Int? {
        // The PIN is verified inside DF.SIG, so MF and DF.SIG are selected first, plus MSE on the
        // old card type.
        vorbereiten()
        val antwort = senden(apdu(0, 0x20, 0x00, pinReferenz(), pinBlock(pin), -1))
        if (antwort.sw == 0x9000) return null
        if (antwort.sw == 0x6983) throw KartenFehler("Der PIN der Signaturkarte ist gesperrt. Bitte mit dem a.sign Client entsperren (PUK).")
        // 63Cx carries the remaining tries in its low nibble; for example, 63C2 returns 2.
        if ((antwort.sw and 0xFFF0) == 0x63C0) return antwort.sw and 0x000F
        throw KartenFehler("PIN-Prüfung fehlgeschlagen (%04X).".format(antwort.sw))
    }

    /** SHA-256-Digest ([sha256] = 32 Byte) signieren. @return Roh-Signatur r||s (64 Byte). */
    fun signieren(pin: String, sha256: ByteArray): ByteArray {
        require(sha256.size == 32) { "SHA-256-Hash erwartet" }
        // Any remaining-tries count, meaning a wrong PIN, becomes a PinFehler, so no signature
        // command is sent.
        pinPruefen(pin)?.let { throw PinFehler(it) }
        val a: Antwort
        // The old type takes the hash in its own PSO command (P1 0x90, P2 0x81) and then computes
        // the signature with Le 0. The other types get the hash and Le 0x40 (64) in one command.
        if (typ == Typ.Acos) {
            ok(senden(apdu(0, 0x2A, 0x90, 0x81, sha256, -1)), "Hash übergeben")
            a = senden(apdu(0, 0x2A, 0x9E, 0x9A, null, 0x00))
        } else {
            a = senden(apdu(0, 0x2A, 0x9E, 0x9A, sha256, 0x40))
        }
        ok(a, "Signieren")
        val signatur = a.daten
        if (signatur.size != 64) throw KartenFehler("Unerwartete Signaturlänge ${signatur.size}.")
        return signatur
    }

    private fun vorbereiten() {
        waehle(MF)
        waehle(dfSig)
        // MSE is sent only for the old type.
        if (typ == Typ.Acos) ok(senden(apdu(0, 0x22, 0x41, 0xB6, MSE_ALT, -1)), "MSE")
    }

    /** VERIFY-Referenz je Kartentyp: ACOS-ID 0x8A, CardOS 5.3 0x81, ACOS 0x81. */
    private fun pinReferenz(): Int = if (typ == Typ.AcosId) 0x8A else 0x81

    /**
     * PIN als 8-Byte-Block (BCD mit Längen-Nibble, bei ACOS alt ASCII).
     * Zulässig sind nur 4 oder 6 Ziffern, sonst PinFehler.
     */
    private fun pinBlock(pin: String): ByteArray {
        if (pin.length != 4 && pin.length != 6) throw PinFehler(-1, "Der PIN muss 4 oder 6 Ziffern haben.")
        for (c in pin) if (c !in '0'..'9') throw PinFehler(-1, "Der PIN darf nur Ziffern enthalten.")
        val out = ByteArray(8)
        // Old type: ASCII digits padded with zeros, so "1234" gives 31 32 33 34 00 00 00 00.
        if (typ == Typ.Acos) {
            for (i in pin.indices) out[i] = pin[i].code.toByte()
            return out
        }
        // Other types: 0x20 ORed with the length, then packed BCD, with 0xFF filling the rest.
        // "1234" gives 24 12 34 FF FF FF FF FF.
        out.fill(0xFF.toByte())
        out[0] = (0x20 or pin.length).toByte()
        for (i in pin.indices) {
            val d = pin[i] - '0'
            val b = 1 + i / 2
            // An even index writes the digit into the high nibble with 0xF below it. The next odd
            // index replaces that low nibble.
            out[b] = if (i % 2 == 0) ((d shl 4) or 0x0F).toByte() else ((out[b].toInt() and 0xF0) or d).toByte()
        }
        return out
    }

    /**
     * P1 0x00 selects by file ID, and P2 0x0C asks for no file control data in the response.
     */
    private fun waehle(fid: ByteArray) =
        ok(senden(apdu(0, 0xA4, 0x00, 0x0C, fid, -1)), "Datei ${hex(fid)} wählen")

    private fun ok(a: Antwort, was: String) {
        if (a.sw != 0x9000) throw KartenFehler("$was fehlgeschlagen (Status %04X).".format(a.sw))
    }

    /** Eine APDU senden, bei falscher Länge (6C xx) mit korrigiertem Le wiederholen. */
    private fun senden(apdu: ByteArray): Antwort {
        var erste = roh(apdu)
        // 6C xx means wrong Le. The last byte is treated as Le and replaced with xx, so 6C 40
        // resends with Le 0x40.
        if (erste.sw shr 8 == 0x6C) {
            val korrigiert = apdu.copyOf()
            korrigiert[korrigiert.size - 1] = (erste.sw and 0xFF).toByte()
            erste = roh(korrigiert)
        }
        // Ketten-Antworten (61 xx → GET RESPONSE) vollständig einsammeln
        val buf = ByteArrayOutputStream()
        buf.write(erste.daten)
        var sw = erste.sw
        // Each 61 xx triggers GET RESPONSE with Le xx. The data is appended, and the status word
        // of the last reply is returned.
        while (sw shr 8 == 0x61) {
            val folge = roh(bytes(0x00, 0xC0, 0x00, 0x00, sw and 0xFF))
            buf.write(folge.daten)
            sw = folge.sw
        }
        return Antwort(buf.toByteArray(), sw)
    }

    private fun roh(apdu: ByteArray): Antwort {
        val r = kanal.senden(apdu)
        if (r.size < 2) throw KartenFehler("Keine Antwort von der Karte.")
        // The last two bytes form the status word; for example, trailing 90 00 gives 0x9000.
        val sw = ((r[r.size - 2].toInt() and 0xFF) shl 8) or (r[r.size - 1].toInt() and 0xFF)
        return Antwort(r.copyOf(r.size - 2), sw)
    }

    private class Antwort(var daten: ByteArray, val sw: Int)

    /**
     * Exceptions from closing are swallowed, so the catch in oeffnen still rethrows the original
     * error.
     */
    override fun close() { try { kanal.close() } catch (_: Exception) {} }

    companion object {
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

        /** ISO/IEC 7816-4-APDU: CLA INS P1 P2 [Lc Daten] [Le]; ohne Le bei le < 0. */
        fun apdu(cla: Int, ins: Int, p1: Int, p2: Int, daten: ByteArray?, le: Int): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(cla); out.write(ins); out.write(p1); out.write(p2)
            // Lc is a single byte, as in a short APDU; ByteArrayOutputStream.write keeps only the
            // low 8 bits of the size.
            if (daten != null) { out.write(daten.size); out.write(daten) }
            // In short form, Le 0 asks for up to 256 bytes.
            if (le >= 0) out.write(le)
            return out.toByteArray()
        }

        private val MF = byteArrayOf(0x3F, 0x00)
        private val AID_SIG_NEU = bytes(0xD0, 0x40, 0x00, 0x00, 0x22, 0x00, 0x01)
        private val AID_SIG_ALT = bytes(0xA0, 0x00, 0x00, 0x01, 0x18, 0x45, 0x43)
        private val MSE_ALT = bytes(0x84, 0x01, 0x88, 0x80, 0x01, 0x44)

        // ATRs bekannt veralteter A-Trust-Karten.
        private val ATR_VERALTET = setOf(
            "3BDF96FF910131FE4680319052410264050200AC73D622C017",
            "3BDF18FF910131FE4680319052410264050200AC73D622C099",
            "3BDF97008131FE4680319052410364050201AC73D622C0F8",
        )

        /** Karte öffnen und als Signaturkarte prüfen (bei einem Scheitern wird sie geschlossen). */
        fun oeffnen(kanal: KartenKanal): Signaturkarte {
            // Any exception, including a failed SELECT inside erkennen, closes the channel before
            // it is rethrown.
            val karte = Signaturkarte(kanal)
            try {
                if (!karte.erkennen()) {
                    throw KartenFehler("Die Karte im Leser „${kanal.leser}“ ist keine A-Trust-Registrierkassenkarte (ATR ${karte.atr}).")
                }
                return karte
            } catch (e: Exception) {
                karte.close()
                throw e
            }
        }
    }
}
