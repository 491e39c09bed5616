package de.lorroren.kasse.karte

import java.io.Closeable

/**
 * Aktive Sitzung mit einer Smartcard: liefert ATR und reicht rohe APDUs
 * durch.
 */
interface KartenKanal : Closeable {
    val leser: String
    val atr: ByteArray?
    @Throws(KartenFehler::class)
    fun senden(apdu: ByteArray): ByteArray
    @Throws(KartenFehler::class)
    fun anwesend()
}
