/*
 * Replaces the signing card of a running register inside an Android activity that keeps the
 * register state, receipt chain, card signer and signing service in volatile fields. The swap
 * reads the new card and rejects it if it is inactive, is the current card or was already
 * replaced. It then asks for confirmation and the PIN, and stops the signing service before the
 * server-side swap runs. Every exit calls rksvStarten, so the register resumes with its old setup,
 * or with the new signer only when the swap fully completed.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.webkit.WebView
import de.lorroren.kasse.karte.KartenFehler
import de.lorroren.kasse.karte.Kartenleser
import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.karte.Signaturkarte
import de.lorroren.kasse.rksv.B64
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.NetzFehler
import de.lorroren.kasse.rksv.ServerApi
import de.lorroren.kasse.rksv.Signaturdienst

class MainActivity : Activity() {

    companion object

    private lateinit var web: WebView
    private lateinit var ablage: KassenAblage
    private lateinit var leser: Kartenleser
    private lateinit var dlg: Dialoge

    // ── RKSV-Zustand ──────────────────────────────────────────────────────────
    @Volatile private var stand: Kassenstand? = null
    @Volatile private var kette: Belegkette? = null
    @Volatile private var karte: Kartensignierer? = null
    @Volatile private var dienst: Signaturdienst? = null
    /**
     * Cleared only after a completed card swap, when the register restarts with the new signer.
     */
    @Volatile private var ausfallBetrieb = false

    // Tauscht die Signaturkarte der laufenden Registrierkasse gegen eine neue aus.
    private suspend fun karteTauschen() {
        // Reads the volatile fields once into locals, so all checks and the swap itself see one
        // consistent snapshot and smart casts work.
        val stand = this.stand
        val kette = this.kette
        if (stand == null || !stand.gestartet || stand.geschlossen || kette == null) {
            dlg.meldung(
                "An diesem Gerät ist keine Registrierkasse in Betrieb. Für die erste Einrichtung: ☰ → Signaturkarte einrichten."
            )
            return
        }
        // The current signer is closed before the reader is opened for the new card and is never
        // reopened here, so each later exit must call rksvStarten.
        karte?.close()
        // The card is opened inside use, so it is closed even when the obsolete-card check throws;
        // any exception leads to a message and a restart with the old setup.
        val (neueSerie, zertB64) = try {
            dlg.warten("Karte wird gelesen …") {
                Signaturkarte.oeffnen(leser.oeffnen()).use { c ->
                    if (c.veraltet) throw KartenFehler(
                        "Diese Karte (${c.kartentyp}) ist seit 07.06.2025 nicht mehr zugelassen. Bitte eine aktuelle Karte von A-Trust verwenden."
                    )
                    c.seriennummer() to B64.encode(c.zertifikat())
                }
            }
        } catch (e: Exception) {
            dlg.meldung(
                "Die neue Signaturkarte konnte nicht gelesen werden: ${e.message}\n\n" +
                "Bitte die NEUE Karte in den Kartenleser stecken und erneut versuchen."
            )
            rksvStarten()
            return
        }

        when {
            // A serial number of "0" is treated as a card that is not yet activated.
            neueSerie == "0" -> {
                dlg.meldung(
                    "Die neue Signaturkarte ist noch nicht aktiviert. Bitte zuerst mit dem a.sign Client von A-Trust aktivieren."
                ); rksvStarten()
                return
            }
            // Case is ignored, so the current card is recognised even if its serial differs only
            // in letter case.
            neueSerie.equals(stand.zertSerie, ignoreCase = true) -> {
                dlg.meldung(
                    "Im Kartenleser steckt noch die bisherige Karte ($neueSerie). Bitte die neue Karte einstecken."
                ); rksvStarten()
                return
            }
            // A stored certificate for this serial means the card was already used at this
            // register, so reusing it is refused.
            stand.zertifikatZu(neueSerie) != null -> {
                dlg.meldung("Diese Karte ($neueSerie) wurde an dieser Kasse bereits ersetzt und kann nicht wieder verwendet werden.")
                rksvStarten()
                return
            }
        }

        val kassenId = checkNotNull(stand.kassenId)
        val bisher = stand.zertSerie
        val ok = dlg.frage(
            "Signaturkarte tauschen?\n\n" +
            "Bisherige Karte:  $bisher\nNeue Karte:  $neueSerie\n\n" +
            "Die Registrierkasse $kassenId bleibt dieselbe – Belegnummern und Umsatzzähler laufen weiter. " +
            "Ab dem nächsten Beleg wird mit der neuen Karte signiert, die alte kann danach nicht mehr verwendet werden.\n\n" +
            "Jetzt tauschen?",
            "Tauschen"
        )
        if (!ok) {
            rksvStarten()
            return
        }

        // The signer gets a lambda that opens the reader, so it reaches the card on demand instead
        // of holding the handle read above.
        val neuerSigner = Kartensignierer(neueSerie) { leser.oeffnen() }

        // PIN der neuen Karte, erneut abfragen bis sie stimmt, abgebrochen wird oder die Karte gesperrt ist
        var hinweis: String? = null
        // pinPruefen returns null for an accepted PIN. Otherwise its text is shown above the next
        // prompt, and text containing "gesperrt" ends the swap. Cancelling the prompt aborts.
        while (true) {
            val frage = (hinweis?.plus("\n\n") ?: "") + "Bitte den PIN der NEUEN Signaturkarte ($neueSerie) eingeben."
            val pin = dlg.pin(frage) ?: run { neuerSigner.close(); rksvStarten(); return }
            hinweis = dlg.warten("PIN wird geprüft …") { pinPruefen(neuerSigner, pin) }
            if (hinweis == null) break
            if (hinweis.contains("gesperrt")) {
                dlg.meldung(hinweis); neuerSigner.close(); rksvStarten(); return
            }
        }

        // Durchführung: Signaturdienst stoppen → serverseitiger Kartentausch → Dienst mit neuer Karte
        dienst?.beenden(); dienst = null
        // Stays false unless kartenTauschAusfuehren reports completion, including when it throws,
        // so the finally block falls back to the old setup.
        var ausAllemStandFertig = false
        try {
            val api = ServerApi(checkNotNull(stand.server), stand.geheimnis)
            dlg.warten("Karte wird getauscht …") {
                ausAllemStandFertig = kartenTauschAusfuehren(kette, api, stand, neueSerie, zertB64, neuerSigner)
            }
            ablage.protokoll("Kartentausch Kasse $kassenId: $bisher → $neueSerie, weiter ab Beleg ${stand.nummer + 1}")
        } catch (e: Exception) {
            ablage.protokoll("Kartentausch: $e")
            // A network failure gets its own message because the swap needs the server, while the
            // register continues in failover mode.
            dlg.meldung(
                if (e is NetzFehler)
                    "Keine Verbindung zu Nordkost. Die Karte kann nur online getauscht werden – bis dahin weiter im Ausfallbetrieb kassieren."
                else
                    "Kartentausch nicht durchgeführt: ${e.message}"
            )
        } finally {
            // On success the old signer reference is dropped and the register restarts with the
            // new signer; otherwise the new signer is closed. Either way the service is triggered
            // and the view refreshed.
            if (ausAllemStandFertig) {
                ausfallBetrieb = false; karte = null; rksvStarten(neuerSigner)   // Belege ab jetzt mit neuer Karte
            } else {
                neuerSigner.close(); rksvStarten()
            }
            dienst?.jetzt()
            anzeigen()
        }
        if (!ausAllemStandFertig) return
        web.reload()
        dlg.meldung(
            "Die neue Signaturkarte ($neueSerie) signiert ab jetzt für die Registrierkasse $kassenId.\n\n" +
            "Bitte innerhalb einer Woche in FinanzOnline (Eingaben → Registrierkassen):\n" +
            "1. Die neue Signaturkarte als Signaturerstellungseinheit melden.\n" +
            "2. Die alte Karte ($bisher) außer Betrieb nehmen (Grund: Ausfall/Tausch).\n" +
            "Die Registrierkasse selbst bleibt unverändert gemeldet.\n\n" +
            "Die Daten zum Kopieren werden gleich angezeigt."
        )
        // Shows the data to copy, as announced in the message above.
        finanzOnline()
    }

}
