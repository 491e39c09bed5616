package de.lorroren.kasse.rksv

/** Signiert einen SHA-256-Hash. */
fun interface Signierer {
    /** Liefert die Signatur zum übergebenen SHA-256-Hash. */
    fun signieren(sha256: ByteArray): ByteArray
}
