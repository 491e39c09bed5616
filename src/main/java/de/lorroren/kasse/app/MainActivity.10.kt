/*
 * Runs a settings menu for the activity in a loop. Each round rebuilds the entries from the
 * current values in einst and the printer, so a change shows up the next time the menu appears.
 * Each choice toggles a flag, asks for a value or opens a sub-dialog, then returns to the menu.
 * The server address is locked while the volatile stand reports a coupling, and changing the
 * address restarts the activity through recreate.
 */
package de.lorroren.kasse.app

import android.app.Activity
import de.lorroren.kasse.druck.Drucker
import de.lorroren.kasse.rksv.Kassenstand

class MainActivity : Activity() {
    // Der aktuelle Kassenstand – für die Koppel-Sperre.
    @Volatile
    private var stand: Kassenstand? = null

    // Drucker und Einstellungen der App
    private lateinit var drucker: Drucker
    internal lateinit var einst: Einstellungen

    internal lateinit var dlg: Dialoge

    // Zeigt die Einstellungen, bis der Dialog ohne Auswahl verlassen wird, und ändert die gewählte.
    private suspend fun einstellungenDialog() {
        while (true) {
            // Any stored width other than 58 or 80, including 0, is shown as following the
            // register's own setting.
            val papier = when (einst.papier) {
                58 -> "58 mm"
                80 -> "80 mm"
                else -> "wie in der Kasse eingestellt"
            }
            val wahl = dlg.auswahl(
                "Drucker & Einstellungen", listOf(
                    "Bondrucker: ${drucker.beschreibung()}",
                    "Papierbreite: $papier",
                    "Papier nach jedem Bon abschneiden: ${if (einst.schneiden) "ja" else "nein"}",
                    "Vorschau vor dem Drucken: ${if (einst.vorschau) "ja" else "nein"}",
                    "Als Startbildschirm (Kasse startet automatisch): ${if (einst.startbildschirm) "ja" else "nein"}",
                    "Name dieses Geräts: ${einst.geraetename}",
                    "Lorroren-Adresse: ${einst.server}",
                ),
            )
            when (wahl) {
                0 -> druckerWaehlen()
                1 -> {
                    val p = dlg.auswahl(
                        "Papierbreite",
                        listOf("wie in der Kasse eingestellt", "80 mm", "58 mm")
                    )
                    // The indices follow the list order above: 0 stores 0, which means follow the
                    // register setting. Any other result leaves papier unchanged.
                    when (p) {
                        0 -> einst.papier = 0
                        1 -> einst.papier = 80
                        2 -> einst.papier = 58
                    }
                }
                2 -> einst.schneiden = !einst.schneiden
                3 -> einst.vorschau = !einst.vorschau
                4 -> startbildschirmUmschalten()
                5 -> {
                    val neu = texteingabe("Name dieses Geräts", einst.geraetename)
                    // A null result means no change, and blank input keeps the old name, so the
                    // name never becomes empty.
                    if (neu != null) einst.geraetename = neu.ifBlank { einst.geraetename }
                }
                6 -> {
                    // The volatile field is read once, so the check uses a single value. A null
                    // stand does not lock the address.
                    val aktuell = stand
                    if (aktuell != null && aktuell.gekoppelt) {
                        dlg.meldung(
                            "Die Adresse kann nicht geändert werden, solange die Signaturkarte mit Lorroren gekoppelt ist."
                        )
                    } else {
                        val neu = texteingabe("Lorroren-Adresse", einst.server)
                        if (neu != null) {
                            // Trims the input and drops trailing slashes. An http prefix is
                            // replaced with https, and an input with no scheme gets https added.
                            // The two listed http prefixes are kept as typed.
                            val ziel = neu.trim().trimEnd('/').let {
                                when {
                                    it.startsWith("https://") -> it
                                    it.startsWith("http://10.0.2.2") || it.startsWith("http://localhost") -> it
                                    else -> "https://" + it.removePrefix("http://")
                                }
                            }
                            // Only an actual change saves the address and restarts. The return
                            // leaves the loop, so the menu is not shown again on the activity
                            // being recreated.
                            if (ziel != einst.server) {
                                einst.server = ziel
                                dlg.meldung("Die Kasse startet mit der neuen Adresse neu.")
                                recreate()
                                return
                            }
                        }
                    }
                }
                else -> return
            }
        }
    }
}
