/*
 * Runs the register's operator flows: PIN entry, switching outage mode, and taking the register
 * out of service with a closing receipt. The register state, card signer, receipt chain and
 * signing service sit in volatile fields so writes are seen across threads. Each flow first checks
 * that a started register with a card exists, asks through dlg, runs slow card or server work
 * inside dlg.warten, then calls dienst?.jetzt() and anzeigen() to refresh. Closing the register
 * needs a verified PIN, so it may call pinAbfragen first, and on success it offers the DEP export.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.view.KeyEvent
import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.NetzFehler
import de.lorroren.kasse.rksv.OffenerBeleg
import de.lorroren.kasse.rksv.ServerApi
import de.lorroren.kasse.rksv.Signaturdienst

class MainActivity : Activity() {

    private lateinit var ablage: KassenAblage
    /**
     * Null means no register is set up; ausfall and ausserBetrieb treat that as no register in
     * service.
     */
    @Volatile private var stand: Kassenstand? = null
    @Volatile private var karte: Kartensignierer? = null
    @Volatile private var kette: Belegkette? = null
    @Volatile internal var dienst: Signaturdienst? = null
    /**
     * Only set true after the confirmation in ausfall; cleared by switching off there or by a
     * successful PIN check.
     */
    @Volatile private var ausfallBetrieb = false
    /**
     * Must be assigned before any flow runs, otherwise reading it throws.
     */
    internal lateinit var dlg: Dialoge

    // die Zurück-Taste ist an der Kasse gesperrt
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the event, so super never handles it and the activity is not
            // closed.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // PIN abfragen und an der Karte prüfen; er bleibt nur im Speicher
    internal suspend fun pinAbfragen() {
        // Without a card this returns at once, without calling anzeigen.
        val kartensignierer = karte ?: run {
            dlg.meldung("Die Signaturkarte ist noch nicht eingerichtet.")
            return
        }
        var meldung: String? = null
        while (true) {
            // On the first round meldung is null and only the prompt shows; after a failure the
            // error text comes first, followed by a blank line.
            val vorhaltung = (meldung?.let { "$it\n\n" } ?: "") +
                "Bitte den PIN der A-Trust-Signaturkarte eingeben. Er bleibt nur bis zum Beenden der Kasse gespeichert."
            // A null PIN, from cancelling, leaves the loop and only refreshes the display.
            val pin = dlg.pin(vorhaltung) ?: break
            // pinPruefen yields null on success, otherwise an error text.
            val fehler = dlg.warten("PIN wird geprüft …") { kartensignierer.pinPruefen(pin) }
            if (fehler == null) {
                // A card that accepts the PIN ends outage mode.
                ausfallBetrieb = false
                dienst?.jetzt()
                anzeigen()
                return
            }
            // eine gesperrte Karte fordert keinen neuen PIN
            if (fehler.contains("gesperrt")) {
                dlg.meldung(fehler)
                anzeigen()
                return
            }
            // Any other error loops back and shows the text above the next prompt.
            meldung = fehler
        }
        anzeigen()
    }

    // Ausfallbetrieb ein- oder ausschalten — Einschalten nur mit ausdrücklicher Bestätigung
    private suspend fun ausfall() {
        // Null when the register is not started or no card is set up.
        val registriert = stand?.takeIf { it.gestartet && karte != null }
        if (registriert == null) {
            dlg.meldung("An diesem Gerät ist keine Registrierkasse mit Signaturkarte in Betrieb.")
            return
        }
        // Switching outage mode off needs no confirmation.
        if (ausfallBetrieb) {
            ausfallBetrieb = false
            anzeigen()
            return
        }
        val bestaetigt = dlg.frage(
            "Nur wenn die Signaturkarte oder der Kartenleser defekt ist:\n\n" +
                "Alle Belege werden ab jetzt mit „Sicherheitseinrichtung ausgefallen“ gekennzeichnet. " +
                "Sobald die Karte wieder signiert, wird automatisch ein Sammelbeleg erstellt.\n\n" +
                "Dauert der Ausfall länger als 48 Stunden, muss er in FinanzOnline gemeldet werden.\n\n" +
                "Ausfallbetrieb starten?",
            "Ausfallbetrieb starten",
        )
        if (bestaetigt) {
            ausfallBetrieb = true
            dienst?.jetzt()
            anzeigen()
        }
    }

    // Kasse außer Betrieb nehmen — mit Schlussbeleg
    private suspend fun ausserBetrieb() {
        // Local copies fix the volatile fields, so the checks and the later calls use the same
        // objects.
        val registriert = stand
        val anlage = kette
        val unterschrift = karte
        if (registriert == null || !registriert.gestartet || anlage == null || unterschrift == null) {
            dlg.meldung("An diesem Gerät ist keine Registrierkasse mit Signaturkarte in Betrieb.")
            return
        }
        if (registriert.geschlossen) {
            dlg.meldung("Die Registrierkasse ${registriert.kassenId} ist bereits außer Betrieb.")
            return
        }
        val kassenId = registriert.kassenId!!
        // kassenId is passed to bestaetigen as the input expected from the user.
        val bestaetigt = dlg.bestaetigen(
            "Mit dem Schlussbeleg wird die Registrierkasse $kassenId außer Betrieb genommen. " +
                "Danach kann mit dieser Kassen-ID nie wieder kassiert werden; alle Tablets und " +
                "Browser-Kassen des Betriebs signieren nicht mehr.\n\nZur Bestätigung bitte die Kassen-ID eingeben:",
            kassenId,
            "Schlussbeleg erstellen",
        )
        if (!bestaetigt) return
        // Without a stored PIN, ask for one; if it is still missing after cancelling or a locked
        // card, stop before anything is signed.
        if (!unterschrift.hatPin) pinAbfragen()
        if (!unterschrift.hatPin) return
        try {
            // server!! sits inside the try, so a missing server ends in the generic message below.
            val api = ServerApi(registriert.server!!, registriert.geheimnis)
            val beleg: OffenerBeleg = dlg.warten("Schlussbeleg wird erstellt …") {
                anlage.schlussbeleg(api, registriert, unterschrift, ablage)
            }
            ablage.protokoll("Schlussbeleg Nr. ${beleg.nummer} erstellt – Kasse $kassenId außer Betrieb.")
            dienst?.jetzt()
            anzeigen()
            dlg.meldung(
                "Der Schlussbeleg (Nr. ${beleg.nummer}) wurde erstellt. " +
                    "Die Registrierkasse $kassenId ist außer Betrieb.\n\n" +
                    "Nächste Schritte:\n" +
                    "1. Schlussbeleg drucken (Kasse → Kassenbuch → RKSV) und aufbewahren.\n" +
                    "2. War die Kasse in FinanzOnline gemeldet: Außerbetriebnahme innerhalb einer Woche dort melden.\n" +
                    "3. Belege (DEP) 7 Jahre aufbewahren – jetzt wird der Export angeboten.\n\n" +
                    "Die Signaturkarte kann danach für eine neue Kasse verwendet werden (☰ → Signaturkarte einrichten).",
            )
            // The export is offered only after the success dialog has been shown.
            depExport()
        } catch (e: Exception) {
            ablage.protokoll("Schlussbeleg: $e")
            // NetzFehler gets the offline message; other exceptions show their own message.
            val meldung = when (e) {
                is NetzFehler -> "Keine Verbindung zu Kassenwerk. Die Kasse kann nur online außer Betrieb genommen werden."
                else -> "Schlussbeleg nicht erstellt: ${e.message}"
            }
            dlg.meldung(meldung)
            anzeigen()
        }
    }
}
