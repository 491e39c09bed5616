/*
 * Builds the strings of a signed receipt. Amounts are written as cent values with a decimal comma,
 * the turnover counter is encrypted into a Base64 field, and the chaining value hashes the
 * previous receipt's JWS or the register ID. payload joins these pieces with underscores.
 * signierEingabe, hash and jws wrap that payload in the fixed header, so a caller builds the
 * payload, signs hash(payload), passes the signature to jws, or uses jwsAusgefallen when no
 * signature is made. qrCode and istAusgefallen read such a JWS back.
 */
package de.lorroren.kasse.rksv

import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.text.Charsets.UTF_8

/**
 * Kodierung nach RKSV – reine Funktionen, ohne Netz, ohne Android-APIs.
 */
object RksvCodec {

    // ---- Summenspeicher ----------------------------------------------------------------
    // Belegfelder der Beträge.

    val FELDER = arrayOf("normal", "reduced1", "reduced2", "zero", "special")

    val SAETZE = intArrayOf(20, 10, 13, 0, 19)

    const val ZDA = "AT1"

    const val ZAEHLER_STORNO = "U1RP"
    const val ZAEHLER_TRAINING = "VFJB"

    /**
     * Seconds precision with no zone or fraction, used for the time field in payload.
     */
    val ZEITFORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)

    // ---- Geldbetrag als ganzzahlige Cent-Menge ------------------------------------------------

    fun betrag(cent: Long): String {
        // The sign is written separately from the digits, so -1234 cents gives a = 1234 and the
        // result "-12,34".
        val a = abs(cent)
        val vz = if (cent < 0) "-" else ""
        return "$vz${a / 100}," + "%02d".format(Locale.ROOT, a % 100)
    }

    /**
     * Reverses betrag and needs exactly one comma followed by exactly two digits. "-12,34" gives
     * -1234, while "12,3" or "12" throws NumberFormatException, as does a non-numeric part through
     * toLong.
     */
    fun cent(betrag: String): Long {
        val negativ = betrag.startsWith("-")
        val teile = (if (negativ) betrag.substring(1) else betrag).split(',')
        if (teile.size != 2 || teile[1].length != 2) throw NumberFormatException("Ungültiger Betrag $betrag")
        val wert = teile[0].toLong() * 100 + teile[1].toLong()
        return if (negativ) -wert else wert
    }

    // ---- Verschlüsselung der Zählerstände ---------------------------------------------------
    // 8-Byte-Zahl auf 8 Bytes XOR mit einem AES-Keystream, abgeleitet aus Kassen-ID + Beleg-Nr.

    private fun sha256(daten: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(daten)

    private fun sha256(text: String): ByteArray = sha256(text.toByteArray(UTF_8))

    private fun ctr(daten: ByteArray, schluessel: ByteArray, kassenId: String, belegNr: String): ByteArray {
        // The counter block is the first 16 bytes of SHA-256 over the register ID joined with the
        // receipt number. Each receipt number therefore gets its own keystream under the same key,
        // and the key length must be one AES accepts for init to succeed.
        val zaehler = sha256("$kassenId$belegNr").copyOf(16)
        val keystream = Cipher.getInstance("AES/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(schluessel, "AES"))
            doFinal(zaehler) // ein 16-Byte-Block reicht für 8 Bytes
        }
        // XOR is its own inverse, so this one function encrypts in zaehlerVerschluesseln and
        // decrypts in zaehlerEntschluesseln.
        return ByteArray(daten.size) { (daten[it].toInt() xor keystream[it].toInt()).toByte() }
    }

    fun zaehlerVerschluesseln(cent: Long, kassenId: String, belegNr: String, schluessel: ByteArray): String {
        // Big-endian order puts bits 56 to 63 in byte 0, so 1 cent becomes seven zero bytes
        // followed by 0x01.
        val bytes = ByteArray(8) { (cent ushr (56 - it * 8)).toByte() }
        return B64.encode(ctr(bytes, schluessel, kassenId, belegNr))
    }

    fun zaehlerEntschluesseln(feld: String, kassenId: String, belegNr: String, schluessel: ByteArray): Long {
        val bytes = ctr(B64.decode(feld), schluessel, kassenId, belegNr)
        // Eight shifts of 8 bits rebuild all 64 bits, so the result is the same two's-complement
        // Long that was encrypted, negative values included.
        var wert = if (bytes[0].toInt() and 0x80 != 0) -1L else 0L
        for (b in bytes) wert = (wert shl 8) or (b.toLong() and 0xFF)
        return wert
    }

    // ---- Verkettung und Prüfwert ---------------------------------------------------------------

    fun verkettung(vorbelegJwsOderKassenId: String): String =
        B64.encode(sha256(vorbelegJwsOderKassenId).copyOf(8)) // erste 8 Bytes

    /**
     * The check value is Base64 of the first 3 SHA-256 bytes of the key's ASCII text, and 3 bytes
     * give exactly 4 Base64 characters.
     */
    fun pruefwert(schluesselBase64: String): String =
        B64.encode(sha256(schluesselBase64.toByteArray(Charsets.US_ASCII)).copyOf(3)).trimEnd('=')

    // ---- Payload ---------------------------------------------

    fun payload(
        kassenId: String,
        belegNr: String,
        zeit: LocalDateTime,
        betraege: LongArray,     // Beträge in Euro-Cent
        zaehlerFeld: String,     // verschlüsselter Zählerstand
        zertSerie: String,
        verkettung: String,
    ): String {
        // Underscores separate the payload fields, so they are rejected in these two values.
        require(kassenId.isNotEmpty() && '_' !in kassenId && belegNr.isNotEmpty() && '_' !in belegNr) {
            "Kassen-ID und Belegnummer dürfen nicht leer sein und kein \"_\" enthalten."
        }
        return buildString {
            append("_R1-").append(ZDA).append('_').append(kassenId).append('_')
            append(belegNr).append('_')
            append(zeit.format(ZEITFORMAT)).append('_')
            // Each amount is followed by a separator in array order, so the array's length sets
            // the number of amount fields.
            betraege.forEach { append(betrag(it)).append('_') }
            append(zaehlerFeld).append('_')
            append(zertSerie).append('_')
            append(verkettung)
        }
    }

    /** JWS-Signatureingabe: B64url-kodierter Payload. */
    fun signierEingabe(payload: String): String =
        JWS_HEADER + "." + b64Url(payload.toByteArray(UTF_8))

    /** SHA-256 über die Signatureingabe. */
    fun hash(payload: String): ByteArray =
        sha256(signierEingabe(payload).toByteArray(Charsets.US_ASCII))

    /** Vollständiger JWS aus Signatureingabe und Signatur. */
    fun jws(payload: String, signatur: ByteArray): String =
        "${signierEingabe(payload)}.${b64Url(signatur)}"

    /**
     * The signature part carries the AUSGEFALLEN text instead of signature bytes, and
     * istAusgefallen and qrCode detect it.
     */
    fun jwsAusgefallen(payload: String): String =
        "${signierEingabe(payload)}.${b64Url(AUSGEFALLEN.toByteArray(UTF_8))}"

    /**
     * QR-Code-Inhalt: dekodierter zweiter JWS-Teil, mit „_" verbunden mit der Signatur in Standard-B64.
     */
    fun qrCode(jws: String): String {
        // Destructuring needs at least three dot-separated parts and throws on fewer. The middle
        // part is the Base64url payload and becomes plain text again.
        val (_, zweiter, signatur) = jws.split('.')
        var sig = b64UrlDecode(signatur)
        val inhalt = String(b64UrlDecode(zweiter), UTF_8)
        if (String(sig, UTF_8) == AUSGEFALLEN) sig = AUSGEFALLEN.toByteArray(UTF_8)
        return "${inhalt}_${B64.encode(sig)}"
    }

    /** Prüft, ob der Signaturteil des JWS den Ausfall-Hinweis enthält. */
    fun istAusgefallen(jws: String): Boolean =
        String(b64UrlDecode(jws.split('.')[2]), UTF_8) == AUSGEFALLEN

    fun b64Url(b: ByteArray): String = B64.encode(b).trimEnd('=').replace('+', '-').replace('/', '_')

    fun b64UrlDecode(s: String): ByteArray {
        val std = s.replace('-', '+').replace('_', '/')
        // Restores the padding that b64Url removed: a length of 6 gets two '=' and a multiple of 4
        // gets none.
        return B64.decode(std + "=".repeat((4 - std.length % 4) % 4))
    }

    const val JWS_HEADER = "eyJhbGciOiJFUzI1NiJ9" // {"alg":"ES256"}
    const val AUSGEFALLEN = "Sicherheitseinrichtung ausgefallen" // Klartext-Hinweis der Ausfallbelege
}
