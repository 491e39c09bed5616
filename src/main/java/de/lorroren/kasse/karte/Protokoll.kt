package de.lorroren.kasse.karte

/** Eine Verbindung zur Karte: APDU hin (Befehl), APDU zurück (Antwort + Status). */
fun interface Protokoll {
    /**
     * Returns response data plus status. Throws KartenFehler if the exchange fails.
     */
    @Throws(KartenFehler::class)
    fun senden(apdu: ByteArray): ByteArray
}
