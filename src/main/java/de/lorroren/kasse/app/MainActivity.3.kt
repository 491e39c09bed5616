/*
 * Hosts the till's web page and, when it cannot reach the online service, signs sales itself
 * through the signature card chain and answers the page with the receipt data. offlineVerkauf
 * validates register and card state, sums the order's tax breakdown per rate, signs off the main
 * thread, logs the result and then calls anzeigen. anzeigen turns the shared state (stand, karte,
 * kartenProblem, dienst and the temporary hint) into status text, colours and a kasse-status
 * message for the page. melden sets that hint for 15 seconds. Volatile fields are copied into
 * locals first so each pass works on one consistent snapshot.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.graphics.Color
import android.webkit.WebView
import android.widget.TextView
import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.OffenerBeleg
import de.lorroren.kasse.rksv.RksvCodec
import de.lorroren.kasse.rksv.Signaturdienst
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var statusText: TextView
    private lateinit var onlineText: TextView

    @Volatile
    private var stand: Kassenstand? = null

    /**
     * The hint is shown until hinweisBis and is only removed when anzeigen next runs after that
     * time.
     */
    private var hinweis: String? = null
    private var hinweisBis = 0L
    private var hinweisFehler = false

    @Volatile
    private var dienst: Signaturdienst? = null

    @Volatile
    private var kartenProblem: String? = null
    @Volatile
    private var karte: Kartensignierer? = null
    @Volatile
    private var kette: Belegkette? = null
    lateinit var dlg: Dialoge
    /**
     * When set and the service is online, anzeigen reloads the web view once and clears the flag.
     */
    private var seiteFehlt = false
    @Volatile
    private var ausfallBetrieb = false
    private lateinit var ablage: KassenAblage
    private val scope: CoroutineScope = MainScope()
    /**
     * The first update check happens about 20 seconds after creation, and anzeigen schedules each
     * later check 6 hours ahead.
     */
    private var naechsteUpdatePruefung = System.currentTimeMillis() + 20_000

    private suspend fun offlineVerkauf(m: JSONObject) {
        // The answer keeps the request's id and is always sent, whether the sale succeeds or
        // fails.
        val antwort = JSONObject().put("type", "antwort").put("id", m.opt("id"))
        try {
            val st = stand
            val k = kette
            // Offline sales need a chain and a register that is started and not yet closed.
            if (k == null || st == null || !(st.gestartet && !st.geschlossen)) {
                throw IllegalStateException("Die Signaturkarte ist an dieser Kasse nicht eingerichtet – ohne Internet kann nicht kassiert werden.")
            }
            val signierer = karte
            // A signer without a PIN is accepted only while ausfallBetrieb is set.
            if (signierer == null || (!signierer.hatPin && !ausfallBetrieb)) {
                throw IllegalStateException("Bitte zuerst den PIN der Signaturkarte eingeben (unten in der Statusleiste).")
            }
            val order = m.getJSONObject("order")
            // Each slot adds up the gross cents for the rate at the same position in
            // RksvCodec.SAETZE.
            val netto = LongArray(5)
            var brutto = 0L
            val tb = order.getJSONObject("tax_breakdown")
            for (key in tb.keys()) {
                // Keys are rounded to whole percent, so "10.0" and "9.6" both count as 10; a rate
                // missing from SAETZE fails the check and the sale is rejected.
                val satz = Math.round(key.toDouble()).toInt()
                val index = RksvCodec.SAETZE.indexOf(satz)
                check(index >= 0) { "Steuersatz $key % ist in der RKSV nicht vorgesehen." }
                val betrag = tb.getJSONObject(key).getLong("gross")
                netto[index] += betrag
                brutto += betrag
            }
            // Example: 1200 cents at 20 and 550 at 10 give 1750, which must equal total_cents and
            // be above zero.
            check(brutto == order.getLong("total_cents") && brutto > 0) { "Die Summe des Verkaufs ist ungültig." }
            // Signing runs on the IO dispatcher, and the rest of the method continues on the main
            // scope.
            val beleg: OffenerBeleg = withContext(Dispatchers.IO) {
                k.signieren(netto, signierer, order)
            }
            ablage.protokoll("Offline-Verkauf: Beleg ${beleg.nummer}, ${RksvCodec.betrag(brutto)} EUR")
            dienst?.jetzt()
            antwort.put("ok", true)
                .put("number", beleg.nummer)
                .put("offline_no", "O-${beleg.nummer}")
                .put("register_id", st.kassenId)
                .put("qr", RksvCodec.qrCode(beleg.jws))
                .put("failed", RksvCodec.istAusgefallen(beleg.jws))
        } catch (e: Exception) {
            // Every exception, including failed checks, becomes ok=false with its message, so the
            // page always gets an answer.
            antwort.put("ok", false).put("error", e.message)
            ablage.protokoll("Offline-Verkauf abgelehnt: ${e.message}")
        }
        this.antworten(antwort)
        this.anzeigen()
    }

    /** Statusleiste und Online-Anzeige aktualisieren und den Kassenstatus an die Seite melden. */
    private fun anzeigen() {
        if (isFinishing) return
        val st = stand
        val signierer = karte
        // The branches are tried in order and the first match decides the text; green stays only
        // if none of the warnings apply.
        var farbe = Color.rgb(22, 101, 52) // Grün: alles in Ordnung
        val text: String
        if (st == null || !st.gekoppelt) {
            text = "Signaturkarte: nicht eingerichtet (fiskaly oder ohne RKSV)"
            farbe = Color.DKGRAY
        } else if (st.geschlossen) {
            text = "Registrierkasse ${st.kassenId} außer Betrieb (Schlussbeleg Nr. ${st.nummer}) – neue Kasse: ☰ → Signaturkarte einrichten"
            farbe = Color.DKGRAY
        } else if (st.zertSerie.isNullOrEmpty() || !st.gestartet) {
            text = "Signaturkarte: Einrichtung nicht abgeschlossen – ☰ → Signaturkarte einrichten"
            farbe = Color.rgb(194, 65, 12)
        } else if (st.ausfallSeit != null) {
            // The 'T' separator of the stored timestamp is shown as a space.
            text = "⚠ Signaturkarte ausgefallen seit ${st.ausfallSeit!!.replace('T', ' ')} – Belege „Sicherheitseinrichtung ausgefallen“"
            farbe = Color.rgb(185, 28, 28)
        } else if (signierer == null || !signierer.hatPin) {
            if (ausfallBetrieb) {
                text = "⚠ Ausfallbetrieb – Belege ohne Signatur"
                farbe = Color.rgb(185, 28, 28)
            } else {
                text = "⚠ PIN der Signaturkarte fehlt – hier tippen (Belege werden nicht signiert)"
                farbe = Color.rgb(185, 28, 28)
            }
        } else if (kartenProblem != null) {
            text = "⚠ $kartenProblem"
            farbe = Color.rgb(185, 28, 28)
        } else {
            text = "✔ Signaturkarte bereit · Kasse ${st.kassenId} · Beleg Nr. ${st.nummer}"
        }

        val zusatz = buildString {
            if (st != null && st.offen.isNotEmpty()) {
                append(" · ⚠ ${st.offen.size} Beleg(e) nur auf diesem Gerät – warten auf Upload")
                // Receipts waiting for upload turn only a green bar orange, so a red state is
                // never softened.
                if (farbe == Color.rgb(22, 101, 52)) farbe = Color.rgb(194, 65, 12)
            }
            // A service error is appended and always forces red.
            dienst?.fehler?.let {
                append(" · $it")
                farbe = Color.rgb(185, 28, 28)
            }
        }
        var komplett = "$text$zusatz"
        if (hinweis != null && System.currentTimeMillis() > hinweisBis) hinweis = null
        hinweis?.let {
            komplett = "$it   |   $komplett"
            // A hint marked as an error also forces red, whatever the state before.
            if (hinweisFehler) farbe = Color.rgb(185, 28, 28)
        }
        statusText.text = komplett
        statusText.setTextColor(farbe)
        val d = dienst
        // With no service the online label is left empty.
        onlineText.text = if (d == null) "" else if (d.online) "● online" else "● offline"
        onlineText.setTextColor(
            if (d?.online == true) Color.rgb(22, 101, 52) else Color.rgb(185, 28, 28),
        )
        if (System.currentTimeMillis() >= naechsteUpdatePruefung) {
            naechsteUpdatePruefung = System.currentTimeMillis() + 6 * 60 * 60_000L
            scope.launch { updateSuchen(false) }
        }
        // This reload happens only once per setting of seiteFehlt.
        if (seiteFehlt && d?.online == true) {
            seiteFehlt = false
            web.reload()
        }
        // The page gets a status only for a coupled register; karte is true only with a PIN and no
        // card problem.
        if (st != null && st.gekoppelt) {
            val status = JSONObject()
                .put("type", "kasse-status")
                .put("online", d?.online == true)
                .put("offen", st.offen.size)
                .put("karte", signierer?.hatPin == true && kartenProblem == null)
                .put("ausfall", st.ausfallSeit != null || ausfallBetrieb)
            antworten(status)
        }
    }

    /** Hinweis in der Statusleiste anzeigen und protokollieren; bei Jahresbeleg oder Ausfall zusätzlich als Dialog. */
    private fun melden(text: String, fehler: Boolean = false) {
        ablage.protokoll(text)
        hinweis = text
        hinweisFehler = fehler
        hinweisBis = System.currentTimeMillis() + 15_000
        anzeigen()
        // Hints containing "Jahresbeleg" or "ausgefallen" also open a dialog, in addition to the
        // status bar entry.
        if (text.contains("Jahresbeleg") || text.contains("ausgefallen")) {
            scope.launch { dlg.meldung(text) }
        }
    }
}
