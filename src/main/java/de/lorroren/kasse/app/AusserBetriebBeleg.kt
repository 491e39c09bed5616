package de.lorroren.kasse.app

import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.NetzFehler
import de.lorroren.kasse.rksv.OffenerBeleg
import de.lorroren.kasse.rksv.ServerApi
import java.time.LocalDateTime

/**
 * Lädt die offenen Belege hoch und erstellt, sobald weder Aufträge anderer
 * Kassen noch eigene offene Belege warten, den 'close'-Beleg.
 *
 * Schlägt das anschließende Hochladen mit einem [NetzFehler] fehl, wird der
 * Beleg trotzdem zurückgegeben.
 */
suspend fun MainActivity.ausserBetriebBeleg(
    belegkette: Belegkette,
    api: ServerApi,
    kassenstand: Kassenstand,
    signaturgeraet: Kartensignierer,
): OffenerBeleg {
    // Upload first, so only own receipts that are still not transferred afterwards block closing.
    belegkette.hochladen(api)
    // Aufträge anderer Kassen stehen noch offen? Dann nicht signieren.
    val offeneAuftraege = api.auftraege()
    if (offeneAuftraege.isNotEmpty()) {
        // If dienst is null, nothing is triggered; the exception is thrown either way.
        dienst?.jetzt() // Signaturdienst sofort anstoßen
        throw IllegalStateException(
            "Es warten noch ${offeneAuftraege.size} Beleg(e) anderer Kassen auf die Signatur. " +
                "Bitte einen Moment warten und dann erneut versuchen.",
        )
    }
    // Eigene Belege, die nicht übertragen werden konnten, verhindern den Abschlussbeleg.
    if (kassenstand.offen.isNotEmpty()) {
        throw IllegalStateException(
            "Es konnten nicht alle Belege übertragen werden. Bitte erneut versuchen.",
        )
    }
    // Reached only when both checks pass; otherwise no close receipt is created.
    val beleg = belegkette.erstellen("close", null, null, signaturgeraet, LocalDateTime.now())
    try {
        // The close receipt already exists, so a failed upload must not hide it from the caller.
        belegkette.hochladen(api)
    } catch (_: NetzFehler) {
        // bewusst ignoriert
    }
    return beleg
}
