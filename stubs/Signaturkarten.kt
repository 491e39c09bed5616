/*
 * Stand-in (tests only): a signature card of the current kind (CardOS 5.3 ATR) as the card reader
 * stand-in sees it. It answers APDUs: SELECT by AID and by file id (3F00, DF01, C000), READ BINARY
 * of its X.509 certificate (EC P-256), VERIFY with the BCD PIN block and a retry counter, and
 * PSO COMPUTE DIGITAL SIGNATURE over a 32-byte hash, signed for real with the card's private key.
 * Keys and certificates were made once with openssl and lie in stubs/karten/.
 */
package de.lorroren.kasse.stubs

import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

/** Die Karten der Tests; jeder Zugriff liefert eine neue Karte mit vollem Fehlbedienungszähler. */
object Signaturkarten {
    /** Karte A: Zertifikat 1A2B3C4D5E6F, PIN 123456. */
    val A get() = Karte("a", "123456")
    /** Karte B: Zertifikat 5F00BA55, PIN 2468. */
    val B get() = Karte("b", "2468")
    /** Nicht aktivierte Karte: Zertifikat mit Seriennummer 0, PIN 1111. */
    val NULL get() = Karte("null", "1111")

    /** ATR einer aktuellen Karte (CardOS 5.3, T=1), mit Prüfbyte TCK. */
    val ATR: ByteArray = hex("3BDF18008131FE588031905241026405C903AC73B7B1D4").let { it + tck(it) }

    private val AID = hex("D0400000220001")

    class Karte(name: String, val pin: String) {
        /** Zertifikat (DER) aus stubs/karten/NAME.crt. */
        val zertifikat: ByteArray = File("stubs/karten/$name.crt").readBytes()
        private val schluessel: PrivateKey = KeyFactory.getInstance("EC")
            .generatePrivate(PKCS8EncodedKeySpec(File("stubs/karten/$name.key").readBytes()))
        /** Seriennummer des Zertifikats, hex in Großbuchstaben, ohne führende Nullen. */
        val serie: String = (CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(zertifikat)) as X509Certificate)
            .serialNumber.toString(16).uppercase()

        /** Verbleibende PIN-Versuche; 0 = gesperrt. */
        @Volatile var restVersuche = 3

        // Gewählte Ebene: "" (nichts), "MF", "DF01" oder "C000"; PIN geprüft seit dem letzten Reset.
        private var gewaehlt = ""
        private var pinGeprueft = false

        /** Kaltstart der Karte: Auswahl und Sicherheitszustand gehen verloren. */
        @Synchronized
        fun zuruecksetzen(): ByteArray {
            gewaehlt = ""; pinGeprueft = false
            return ATR
        }

        /** Eine Kommando-APDU (CLA INS P1 P2 [Lc Daten] [Le]) beantworten: Daten + SW1 SW2. */
        @Synchronized
        fun apdu(c: ByteArray): ByteArray {
            if (c.size < 4) return sw(0x6700)
            if (c[0].toInt() != 0) return sw(0x6E00)
            val ins = c[1].toInt() and 0xFF
            val p1 = c[2].toInt() and 0xFF
            val p2 = c[3].toInt() and 0xFF
            // Lc folgt, wenn nach Byte 5 noch Daten kommen; sonst ist Byte 5 das Le.
            val lc = if (c.size > 5) c[4].toInt() and 0xFF else 0
            if (c.size > 5 && c.size != 5 + lc && c.size != 6 + lc) return sw(0x6700)
            val daten = c.copyOfRange(minOf(5, c.size), minOf(5 + lc, c.size))
            val le = when {
                c.size == 5 -> c[4].toInt() and 0xFF
                c.size == 6 + lc -> c[5 + lc].toInt() and 0xFF
                else -> -1
            }.let { if (it == 0) 256 else it }
            return when (ins) {
                0xA4 -> waehlen(p1, daten)
                0xB0 -> lesen(p1, p2, le)
                0x20 -> pruefen(p2, daten)
                0x2A -> signieren(p1, p2, daten)
                else -> sw(0x6D00)
            }
        }

        private fun waehlen(p1: Int, daten: ByteArray): ByteArray {
            val ziel = Signaturkarten.hex(daten)
            gewaehlt = when {
                p1 == 0x04 && daten.contentEquals(AID) -> "DF01"
                p1 != 0x00 -> return sw(0x6A86)
                ziel == "3F00" -> "MF"
                ziel == "DF01" && gewaehlt == "MF" -> "DF01"
                ziel == "C000" && gewaehlt == "DF01" -> "C000"
                else -> return sw(0x6A82)
            }
            return sw(0x9000)
        }

        private fun lesen(p1: Int, p2: Int, le: Int): ByteArray {
            if (gewaehlt != "C000") return sw(0x6986)
            val ab = (p1 shl 8) or p2
            if (le < 0) return sw(0x6700)
            if (p1 >= 0x80 || ab >= zertifikat.size) return sw(0x6B00)
            val teil = zertifikat.copyOfRange(ab, minOf(ab + le, zertifikat.size))
            // Weniger Daten als verlangt: Dateiende erreicht (6282).
            return teil + sw(if (teil.size < le) 0x6282 else 0x9000)
        }

        private fun pruefen(p2: Int, block: ByteArray): ByteArray {
            if (p2 != 0x81) return sw(0x6A88)
            if (gewaehlt != "DF01") return sw(0x6A88)
            if (block.size != 8) return sw(0x6700)
            if (restVersuche == 0) return sw(0x6983)
            if (block.contentEquals(pinBlock(pin))) {
                restVersuche = 3; pinGeprueft = true
                return sw(0x9000)
            }
            pinGeprueft = false
            return sw(0x63C0 or --restVersuche)
        }

        private fun signieren(p1: Int, p2: Int, hash: ByteArray): ByteArray {
            if (p1 != 0x9E || p2 != 0x9A) return sw(0x6A86)
            if (hash.size != 32) return sw(0x6700)
            // Jede Signatur verlangt eine eigene PIN-Prüfung.
            if (!pinGeprueft || gewaehlt != "DF01") return sw(0x6982)
            pinGeprueft = false
            val der = Signature.getInstance("NONEwithECDSA").run {
                initSign(schluessel); update(hash); sign()
            }
            return rs(der) + sw(0x9000)
        }
    }

    /** PIN-Block: 2L, dann die Ziffern als BCD, mit F aufgefüllt auf 8 Byte. */
    fun pinBlock(pin: String): ByteArray {
        val nibbles = "2${pin.length}$pin".padEnd(16, 'F')
        return hex(nibbles)
    }

    /** ECDSA-Signatur DER (SEQUENCE { INTEGER r, INTEGER s }) → r‖s mit je 32 Byte. */
    fun rs(der: ByteArray): ByteArray {
        var i = if (der[1].toInt() and 0x80 != 0) 2 + (der[1].toInt() and 0x7F) else 2
        val out = ByteArray(64)
        for (teil in 0..1) {
            val len = der[i + 1].toInt() and 0xFF
            val zahl = der.copyOfRange(i + 2, i + 2 + len).dropWhile { it.toInt() == 0 }.toByteArray()
            zahl.copyInto(out, 32 * teil + 32 - zahl.size)
            i += 2 + len
        }
        return out
    }

    fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    private fun sw(w: Int) = byteArrayOf((w shr 8).toByte(), w.toByte())
    private fun tck(b: ByteArray) = byteArrayOf(b.drop(1).fold(0) { x, y -> x xor (y.toInt() and 0xFF) }.toByte())
}
