/*
 * Runs the guided setup of a register with a signature card, inside an activity whose interface is
 * a WebView. The suspend einrichten first checks the stored Kassenstand: it stops for a register
 * that is already running, and it archives a closed one. It then reads the card, pairs with the
 * server using the web login token when not yet paired, reports the card certificate and starts
 * RKSV processing. Last, it asks for the PIN and creates the start receipt. State sits in the
 * volatile fields, which setup replaces step by step, saving each change through ablage before the
 * next server call.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.webkit.WebView
import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.ServerApi
import de.lorroren.kasse.rksv.Signaturdienst
import org.json.JSONObject

class MainActivity : Activity() {

    companion object

    private lateinit var web: WebView
    lateinit var einst: Einstellungen
    private lateinit var ablage: KassenAblage
    lateinit var dlg: Dialoge

    /**
     * These fields are volatile because karte is assigned inside a dlg.warten block, which may run
     * off the calling thread.
     */
    @Volatile private var kette: Belegkette? = null
    @Volatile private var karte: Kartensignierer? = null
    @Volatile private var stand: Kassenstand? = null
    @Volatile var dienst: Signaturdienst? = null

    private suspend fun einrichten() {
        try {
            val st = stand
            if (st != null) {
                // A started register that is not closed already has its card, so setup stops and
                // points to the card-swap menu entry.
                if (st.gestartet && !st.geschlossen) {
                    dlg.meldung(
                        "Die Signaturkarte ist bereits eingerichtet (Kasse ${st.kassenId}, Zertifikat ${st.zertSerie}).\n\nNeue Karte (defekt, verloren, abgelaufen)? \u2630 \u2192 Signaturkarte tauschen."
                    )
                    return
                }
                if (st.geschlossen) {
                    // Entries in offen mean the closing receipt has not been transmitted yet, so
                    // the closed register is neither archived nor replaced until they are gone.
                    if (st.offen.isNotEmpty()) {
                        dlg.meldung(
                            "Der Schlussbeleg der Kasse ${st.kassenId} ist noch nicht an Nordkorn \u00fcbertragen. Bitte warten, bis die Kasse online ist."
                        )
                        return
                    }
                    if (!dlg.frage(
                            "Die Registrierkasse ${st.kassenId} ist au\u00dfer Betrieb.\n\nEine NEUE Registrierkasse mit dieser Signaturkarte einrichten? Die Daten der alten Kasse (inkl. DEP) bleiben im Archiv dieses Ger\u00e4ts erhalten.",
                            "Neue Kasse einrichten"
                        )
                    ) return
                    // Außer Betrieb genommene Kasse archivieren, bevor eine neue eingerichtet wird
                    stopDienst()
                    // Clearing kette and stand after archiving makes ks null further down, so the
                    // new register goes through pairing from scratch.
                    kette = null
                    ablage.protokoll("Kasse ${st.kassenId} archiviert: ${ablage.archivieren(st.kassenId!!)}")
                    stand = null
                    anzeigen()
                }
            }

            // Any card still open is closed before reading, and karte is replaced by the newly
            // opened signer inside the wait block.
            karte?.close()
            val (serie, zertifikat, alterKartentyp) = dlg.warten("Karte wird gelesen \u2026") {
                val gelesen = Kartensignierer.oeffnen(this@MainActivity)
                karte = gelesen
                Triple(gelesen.zertSerie, gelesen.zertifikat, gelesen.alterKartentyp)
            }
            if (alterKartentyp != null) {
                dlg.meldung(
                    "Achtung: Diese Karte ($alterKartentyp) ist seit 07.06.2025 nicht mehr zugelassen. Bitte bei A-Trust eine neue Karte bestellen."
                )
            }
            // Per the message, serial "0" marks a card that has not been activated. Setup stops
            // here with karte still holding the opened card.
            if (serie == "0") {
                dlg.meldung(
                    "Die Signaturkarte ist noch nicht aktiviert. Bitte zuerst mit dem a.sign Client von A-Trust (am PC) aktivieren."
                )
                return
            }

            var ks = stand
            // Pairing runs only when there is no state or it is not gekoppelt. A paired register
            // skips straight to reporting the certificate.
            if (ks == null || !ks.gekoppelt) {
                val token = webToken()
                if (token == null) {
                    dlg.meldung(
                        "Bitte zuerst in der Kasse als Inhaber oder Filialleitung anmelden und dann die Einrichtung erneut starten."
                    )
                    return
                }
                if (!dlg.frage(
                        "Signaturkarte gefunden (Zertifikat $serie).\n\nDieses Ger\u00e4t als Kasse mit Signaturkarte f\u00fcr Ihren Betrieb einrichten?\n\nHinweis: Pro Betrieb signiert genau ein Ger\u00e4t mit der Karte. War bisher ein anderes Ger\u00e4t (z. B. die Windows-Kasse) gekoppelt, signiert ab jetzt nur noch dieses \u2013 dort vorher alle Belege \u00fcbertragen lassen (Statusleiste ohne \u201ewarten auf Upload\u201c).",
                        "Einrichten"
                    )
                ) return
                val antwort: JSONObject = dlg.warten("Verbindung mit Nordkorn \u2026") {
                    ServerApi.einrichten(einst.server, token)
                }
                val daten = antwort.getJSONObject("data")
                ks = Kassenstand()
                ks.server = einst.server
                ks.geheimnis = antwort.getString("secret")
                ks.kassenId = daten.getString("register_id")
                ks.aesSchluessel = daten.getString("aes_key")
                ks.geraetename = einst.geraetename
                // The pairing data is saved and published in stand before abgleichen runs, so a
                // reconciliation error thrown below leaves the pairing stored.
                ablage.speichern(ks)
                stand = ks
                val fehler = Belegkette(ks, ablage).abgleichen(daten)
                if (fehler != null) throw IllegalStateException(fehler)
            }

            // ks.server is always set here, either by the pairing step just above or in the stored
            // state loaded earlier.
            val api = ServerApi(ks.server!!, ks.geheimnis)
            val antwortZertifikat: JSONObject = dlg.warten { api.zertifikatMelden(zertifikat) }
            ks.zertSerie = antwortZertifikat.getString("cert_serial")
            ks.zertifikat = zertifikat
            ablage.speichern(ks)
            // The start-receipt step below relies on kette being non-null after this call, and
            // checkNotNull fails otherwise.
            rksvStarten()
            // An already started register, one that signed before on another device, needs no
            // start receipt, so this device only takes over signing.
            if (ks.gestartet) {
                web.reload()
                dlg.meldung(
                    "Diese Kasse ist mit der bestehenden Registrierkasse ${ks.kassenId} verbunden und signiert ab jetzt."
                )
                return
            }

            val signierer = karte ?: return
            // The PIN is asked for once, and the second check ends setup quietly if it is still
            // missing.
            if (!signierer.hatPin) pinAbfragen()
            if (!signierer.hatPin) return
            if (!dlg.frage(
                    "Jetzt den Startbeleg erstellen?\n\nDanach ist die Registrierkasse ${ks.kassenId} in Betrieb und muss in FinanzOnline gemeldet werden.",
                    "Startbeleg erstellen"
                )
            ) return
            val aktuelleKette = checkNotNull(kette)
            dlg.warten("Startbeleg wird erstellt \u2026") { aktuelleKette.startbeleg(signierer, api) }
            // dienst is optional, so nothing happens if it is null.
            dienst?.jetzt()
            anzeigen()
            web.reload()
            dlg.meldung(
                "Der Startbeleg wurde erstellt.\n\nN\u00e4chste Schritte:\n1. Signaturkarte und Registrierkasse in FinanzOnline melden (Daten: \u2630 \u2192 Daten f\u00fcr FinanzOnline).\n2. Startbeleg drucken (Kasse \u2192 Kassenbuch \u2192 RKSV) und mit der BMF Belegcheck-App pr\u00fcfen.\n3. Im Restaurant-Panel unter Registrierkasse \u201eBelege signieren\u201c einschalten."
            )
            finanzOnline()
            return
        } catch (e: Exception) {
            ablage.protokoll("Einrichtung: $e")
            dlg.meldung("Einrichtung fehlgeschlagen: ${e.message}")
        }
        // Nach einem Fehler eine schon gekoppelte Kasse ohne Karte wieder starten
        if (karte == null && stand?.gekoppelt == true) {
            rksvStarten()
        }
    }
}
