package de.lorroren.kasse.app

import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.NetzFehler
import de.lorroren.kasse.rksv.ServerApi
import java.time.LocalDateTime

/**
 * Erstellt den 'start'-Beleg und versucht, ihn gleich an den Server zu schicken.
 */
suspend fun einrichtenStart(
    neu: Kartensignierer,
    belegkette: Belegkette,
    api: ServerApi,
): Any {
    belegkette.erstellen("start", null, null, neu, LocalDateTime.now())
    // Returns the upload result on success, or Unit on a network failure; the start receipt exists
    // either way.
    return try {
        belegkette.hochladen(api)
    } catch (_: NetzFehler) {
        // Netzfehler werden hier ignoriert.
        Unit
    }
}
