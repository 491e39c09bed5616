/*
 * Shows the register's main menu and runs the chosen action. Each entry pairs a label with a
 * suspend action. The labels go to dlg.auswahl, and the returned index picks the action to await.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.webkit.WebView
import de.lorroren.kasse.druck.Drucker
import de.lorroren.kasse.karte.Kartenleser

class MainActivity : Activity() {

    private lateinit var web: WebView
    internal lateinit var einst: Einstellungen
    internal lateinit var leser: Kartenleser
    private lateinit var drucker: Drucker
    internal lateinit var dlg: Dialoge
    internal lateinit var updater: Updater

    // Ausfallbetrieb: die Signaturkarte ist defekt
    @Volatile private var ausfallBetrieb = false

    // Hauptmenü der Kasse
    suspend fun menueZeigen() {
        // Label and action stay together in one list, so the index of a shown label always selects
        // its own action. The order of additions is the display order.
        val eintraege = mutableListOf<Pair<String, suspend () -> Unit>>()
        eintraege += "PIN der Signaturkarte eingeben …" to { pinAbfragen() }
        eintraege += "Signaturkarte einrichten …" to { einrichten() }
        eintraege += "Signaturkarte tauschen (neue Karte) …" to { karteTauschen() }
        eintraege += "Daten für FinanzOnline …" to { finanzOnline() }
        eintraege += "Datenerfassungsprotokoll (DEP) exportieren …" to { depExport() }
        // Only the label depends on ausfallBetrieb. Both states run ausfall().
        eintraege += (if (ausfallBetrieb) "Ausfallbetrieb beenden" else "Ausfallbetrieb (Karte defekt) …") to { ausfall() }
        eintraege += "Kasse außer Betrieb nehmen (Schlussbeleg) …" to { ausserBetrieb() }
        eintraege += "Drucker & Einstellungen …" to { einstellungenDialog() }
        eintraege += "Testdruck" to { drucker.testdruck() }
        eintraege += "Kasse neu laden" to { web.reload() }
        // This entry exists only while updater.bereitVersion is non-null, which shifts every later
        // index by one. Lookup by list position keeps selection correct.
        updater.bereitVersion?.let { v -> eintraege += "Update $v jetzt installieren" to { updateInstallieren() } }
        eintraege += "Nach Updates suchen" to { updateSuchen(meldung = true) }
        eintraege += "Über Beispielkasse …" to {
            dlg.meldung("Beispielkasse ${Updater.version} für Android\nMusterfirma GmbH\n\n" +
                "Gerät: ${einst.geraetename}\nDrucker: ${drucker.beschreibung()}\n" +
                "Kartenleser: ${leser.geraete().joinToString { leser.name(it) }.ifEmpty { "keiner angeschlossen" }}\n\n" +
                "Signaturkarte: A-Trust a.sign RK CHIP (APDU-Beispiele von A-Trust, MIT-Lizenz)")
        }
        // The task is removed only after the user confirms.
        eintraege += "Kasse beenden" to { if (dlg.frage("Die Kasse beenden?", "Beenden")) finishAndRemoveTask() }
        val wahl = dlg.auswahl("Beispielkasse", eintraege.map { it.first })
        // A negative result runs nothing. Otherwise the action completes before menueZeigen
        // returns.
        if (wahl >= 0) eintraege[wahl].second()
    }

}
