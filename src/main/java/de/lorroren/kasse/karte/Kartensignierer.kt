package de.lorroren.kasse.karte

import de.lorroren.kasse.rksv.Signierer

/**
 * Hält die Signaturkarte offen und signiert auf Abruf – mit PIN.
 *
 * Nach einer Trennung oder einem Kartenfehler wird neu verbunden; ist eine Seriennummer
 * erwartet, muss die Karte dazu passen, sonst gilt sie als falsche Karte.
 */
class Kartensignierer(
    private val erwarteteSerie: String?,
    private val quelle: () -> KartenKanal,
) : Signierer, AutoCloseable {

    /**
     * Opening, PIN checks, signing and closing all run under this lock, one at a time.
     */
    private val sperre = Any()
    private var karte: Signaturkarte? = null

    @Volatile private var pin: String? = null

    /** Letzte Fehlermeldung für die Kartenanzeige (null = alles in Ordnung). */
    @Volatile var letzterFehler: String? = null
        private set

    val hatPin get() = pin != null

    /** Neuen PIN nach Prüfung gegen die Karte verwenden; gibt bei Fehler die Meldung zurück, sonst null. */
    fun pinSetzen(neuerPin: String): String? = synchronized(sperre) {
        try {
            // null means the PIN was accepted. Otherwise it holds the remaining attempts, and a
            // negative value means unknown.
            val rest = verbinden().pinPruefen(neuerPin)
            if (rest != null) {
                if (rest >= 0) "Falscher PIN – noch $rest Versuch(e) bis zur Sperre." else "Falscher PIN."
            } else {
                pin = neuerPin
                letzterFehler = null
                null
            }
        } catch (e: Exception) {
            // Any failure drops the connection so that the next call reopens the card.
            trennen()
            e.message ?: e.toString()
        }
    }

    override fun signieren(sha256: ByteArray): ByteArray = synchronized(sperre) {
        val aktuellerPin = pin ?: throw KartenFehler(letzterFehler
            ?: "Der PIN der Signaturkarte wurde noch nicht eingegeben.")
        // The first KartenFehler leads to one reconnect and retry. The second is thrown: 0 >= 1 is
        // false and the loop retries, then 1 >= 1 throws.
        var versuche = 0
        while (true) {
            try {
                val sig = verbinden().signieren(aktuellerPin, sha256)
                letzterFehler = null
                return sig
            } catch (e: PinFehler) {
                // Clearing the PIN stops further attempts with a wrong PIN that would use up the
                // card's tries.
                pin = null
                letzterFehler = e.message
                throw e  // falscher PIN: neu eingeben lassen, nicht blind wiederholen
            } catch (e: KartenFehler) {
                // Trennung/Kartenfehler: einmal neu verbinden und wiederholen
                trennen()
                letzterFehler = e.message
                if (versuche++ >= 1) throw e
            }
        }
        @Suppress("UNREACHABLE_CODE") throw IllegalStateException()
    }

    /** Erreichbarkeit/Identitätsprüfung für die Kartenanzeige (ohne PIN). */
    fun pruefen(): String? = synchronized(sperre) {
        try {
            val k = karte
            // A card that is already open only gets a presence check. Otherwise opening also runs
            // the serial check.
            if (k != null) k.anwesend() else verbinden()
            null
        } catch (e: Exception) {
            trennen()
            e.message ?: e.toString()
        }
    }

    private fun verbinden(): Signaturkarte {
        karte?.let { return it }
        val k = Signaturkarte.oeffnen(quelle())
        if (erwarteteSerie != null) {
            // A card whose certificate cannot be read is closed too, so a retry opens only one channel.
            val gefunden = try { k.seriennummer() } catch (e: Exception) { k.close(); throw e }
            // The serial numbers are compared ignoring case.
            if (!gefunden.equals(erwarteteSerie, ignoreCase = true)) {
                // A mismatched card is closed and never cached.
                k.close()
                throw KartenFehler(
                    "Im Leser steckt eine andere Signaturkarte ($gefunden) als die gemeldete " +
                        "($erwarteteSerie). Neue Karte? ☰ → Signaturkarte tauschen")
            }
        }
        karte = k
        return k
    }

    private fun trennen() {
        karte?.close()
        karte = null
    }

    override fun close() = synchronized(sperre) {
        trennen()
        pin = null
    }
}
