package de.lorroren.kasse.karte

/** Kanal einer Testkarte; in dieser Ausführung gibt es keine. */
object Testkarte {

    /**
     * Always null here, so callers must handle having no test card channel.
     */
    fun kanal(): KartenKanal? = null
}
