/*
 * Hosts the web-based till in a WebView and connects it to native services: receipt printing,
 * opening the cash drawer, card signing and the RKSV receipt chain. The till page sends JSON
 * messages over a bridge named LorrorenHost. Newer WebViews use a message listener with a reply
 * proxy, and older ones fall back to a JavaScript interface. Either way the messages end in
 * nachrichtVerarbeiten, and replies go back through antworten. rksvStarten builds a fresh
 * Belegkette and Signaturdienst from the current Kassenstand. wartungRunde checks the card and
 * runs backups off the UI thread, reading the volatile fields that rksvStarten and stopDienst
 * replace.
 */
package de.lorroren.kasse.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import de.lorroren.kasse.druck.Drucker
import de.lorroren.kasse.karte.Kartenleser
import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.Signaturdienst
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var einst: Einstellungen
    private lateinit var leser: Kartenleser
    private lateinit var ablage: KassenAblage
    private lateinit var drucker: Drucker
    /**
     * Coroutines launched here start on the main thread, so message handling and anzeigen run on
     * the UI thread unless a block switches dispatcher.
     */
    private val scope = MainScope()

    // RKSV-Dienste.
    @Volatile private var stand: Kassenstand? = null
    /**
     * These fields are volatile because wartungRunde reads them on an IO thread while the UI
     * thread replaces them in rksvStarten and stopDienst.
     */
    @Volatile private var kette: Belegkette? = null
    @Volatile private var karte: Kartensignierer? = null
    @Volatile private var dienst: Signaturdienst? = null
    @Volatile private var kartenProblem: String? = null
    @Volatile private var ausfallBetrieb = false

    // Antwortkanal der Kasse aus dem WebMessageListener.
    private var antwortKanal: JavaScriptReplyProxy? = null
    // Ob der WebMessageListener verfügbar ist (sonst JS-Interface).
    private var mitNachrichtenKanal = false
    // Genau eine Wartungsrunde gleichzeitig.
    private val wartungLaeuft = AtomicBoolean(false)
    // Ob die Kassenseite nicht geladen werden konnte.
    private var seiteFehlt = false

    /**
     * Must run after web and ablage are initialised, because the handlers call herkunft(),
     * ablage.protokoll and shim() on them.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun webEinrichten() {
        // WebView-Debugging aus, sonst lässt sich die laufende Kasse von außen inspizieren.
        WebView.setWebContentsDebuggingEnabled(false)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false   // Beep darf ohne Geste spielen
            setSupportZoom(false)
            builtInZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends the app version to the existing user agent rather than replacing it.
            userAgentString = userAgentString + " LorrorenKasse-Android/${Updater.version}"
        }
        // Nur der Kassen-Host erhält die Host-Brücke (verhindert Nachrichten von Dritt-Frames).
        val herkunfte = setOf(herkunft())
        // Both features are required together: without document-start scripts the shim could not
        // be injected before the page runs, so the listener alone is not used.
        val moeglich = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        mitNachrichtenKanal = moeglich
        if (moeglich) {
            // Antwortbare Brücke: die Kasse postet JSON, wir antworten über das Antwortobjekt.
            WebViewCompat.addWebMessageListener(web, "LorrorenHost", herkunfte) { _, nachricht, _, istHQ, antwort ->
                if (!istHQ) return@addWebMessageListener
                // Each accepted message replaces the stored proxy, so replies always go to the
                // page that spoke most recently.
                antwortKanal = antwort
                nachricht.data?.let { nachrichtVerarbeiten(it) }
            }
            // Shim nur auf dem Kassen-Host einspielen (verhindert, dass Dritt-Frames
            // die Brücke bekommen).
            WebViewCompat.addDocumentStartJavaScript(web, shim(), herkunfte)
        } else {
            // Ältere WebView ohne Nachrichtenkanal: JS-Interface.
            web.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(json: String) {
                // Auf dem UI-Thread und nur, wenn die Seite zur Kasse gehört.
                web.post {
                    // The JavaScript interface is visible to any page loaded in this WebView, so
                    // the current URL is checked against the till origin before handling the
                    // message.
                    if (web.url?.startsWith(herkunft()) != true) return@post
                    nachrichtVerarbeiten(json)
                }
            }
            }, "LorrorenHost")
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Nur Fehler ins Protokoll.
                val text = "JS ${m.messageLevel()}: ${m.message()} (${m.sourceId()?.substringAfterLast('/')}:${m.lineNumber()})"
                // Only ERROR-level messages are logged. Warnings and info lines are swallowed by
                // returning true.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) ablage.protokoll(text)
                // true: sonst schreibt die WebView jede Zeile zusätzlich auf logcat.
                return true
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Externe Links nicht in der Kasse öffnen, sondern im Browser.
                val url = request.url.toString()
                // A prefix match on the origin keeps navigation inside the till. Everything else
                // is handed to an external app.
                if (url.startsWith(herkunft())) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: Exception) { /* kein Browser vorhanden – ignorieren */ }
                // Returning true cancels the load in the WebView even when no app could handle the
                // intent.
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Ohne Nachrichtenkanal: Shim auf der Seite installieren.
                if (!mitNachrichtenKanal && url?.startsWith(herkunft()) == true) {
                    // Injected at page start so the bridge exists early. onPageFinished injects it
                    // again in case the page replaced it while loading.
                    view.evaluateJavascript(shim(), null)
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Ohne Nachrichtenkanal: Shim auf der Seite installieren. Beim Listener-Weg übernimmt das
                // das Dokumentstart-Skript, bevor die Seite läuft.
                if (!mitNachrichtenKanal && url?.startsWith(herkunft()) == true) {
                    view.evaluateJavascript(shim(), null)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    // Only main-frame failures set seiteFehlt. A failing image or script does not
                    // mark the till as missing.
                    seiteFehlt = true
                    ablage.protokoll("Kasse nicht geladen: ${error.description}")
                }
            }
        }
    }

    /** Eine Nachricht der Kasse entgegennehmen und das Nötige tun. */
    private fun nachrichtVerarbeiten(json: String) {
        // Malformed JSON is ignored silently, with no reply and no log entry.
        val m = try { JSONObject(json) } catch (e: Exception) { return }
        // Unknown or missing types fall through with no action. For print, an empty html string
        // becomes null and paperWidth defaults to 80 when absent.
        when (m.optString("type")) {
            "rksv" -> dienst?.jetzt()
            "drawer" -> drucker.ladeOeffnen()
            "hallo" -> anzeigen()
            "offline-sale" -> scope.launch { offlineVerkauf(m) }
            "print" -> drucker.drucken(
                m.optJSONArray("lines"),
                m.optString("html").takeUnless { it.isEmpty() },
                m.optInt("paperWidth", 80)
            )
        }
    }

    /** Antwort an die Kasse zurücksenden (WebMessageListener bzw. window.__sfEmpfang). */
    private fun antworten(m: JSONObject) {
        // Serialised before switching threads, so later changes to m do not affect what is sent.
        val json = m.toString()
        runOnUiThread {
            try {
                val k = antwortKanal
                // The fallback is also used on listener-capable WebViews until the first message
                // has supplied a reply proxy.
                if (mitNachrichtenKanal && k != null) {
                    k.postMessage(json)
                } else {
                    // Kein Antwortkanal: über window.__sfEmpfang der Seite liefern.
                    web.evaluateJavascript("window.__sfEmpfang && window.__sfEmpfang(${JSONObject.quote(json)})", null)
                }
            } catch (e: Exception) {
                ablage.protokoll("Antwort an Kasse: ${e.message}")
            }
        }
    }

    /** Auftrag über den eingebauten Systemdruck ausgeben. */
    private fun systemDrucken(html: String) {
        // A separate off-screen WebView renders the HTML. The print job is started only in
        // onPageFinished, because an adapter created before loading completes would print an empty
        // page.
        val wv = WebView(this)
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                val druck = getSystemService(Context.PRINT_SERVICE) as PrintManager
                druck.print("Musterladen Bon", view.createPrintDocumentAdapter("Musterladen Bon"),
                    PrintAttributes.Builder().build())
            }
        }
        // baseUrl = Kassenserver, damit relative Verweise aufgelöst werden.
        wv.loadDataWithBaseURL(einst.server, html, "text/html", "utf-8", null)
    }

    /**
     * Startet den RKSV-Dienst neu. Nutzt einen übergebenen Kartensignierer oder legt einen
     * für die hinterlegte Zertifikatsserie an.
     */
    private fun rksvStarten(neueKarte: Kartensignierer? = null) {
        // The old service and card are always shut down first. If stand is null, the method
        // returns with no service running.
        stopDienst()
        val s = stand ?: return
        // The new chain's hints are shown on the UI thread, since the chain may call back from
        // another thread.
        val kette = Belegkette(s, ablage, ablage.fehlerDatei)
        kette.hinweis = { m -> runOnUiThread { melden(m, false) } }
        this.kette = kette
        // Karte nur, wenn eine Zertifikatsserie hinterlegt ist.
        val zertSerie = s.zertSerie
        if (!zertSerie.isNullOrEmpty()) {
            // Without a supplied card, the signer is given a lambda that opens the reader, so the
            // reader is opened by the signer rather than here.
            karte = neueKarte ?: Kartensignierer(zertSerie) { leser.oeffnen() }
            // An immediate check runs only for a newly created card during an open business day.
            // It uses IO for the card work and then returns to the main thread to refresh the
            // display.
            if (neueKarte == null && s.gestartet && !s.geschlossen) {
                // Bei laufendem Kassentag die neue Karte gleich prüfen.
                web.post {
                    scope.launch {
                        withContext(Dispatchers.IO) { wartungRunde() }
                        anzeigen()
                    }
                }
            }
        }
        val dienst = Signaturdienst(kette, karte) // ausfallBetrieb wird in der Bereit-Prüfung berücksichtigt
        // The lambda reads karte and ausfallBetrieb each time it is called, so later changes take
        // effect without restarting the service.
        dienst.bereit = { karte != null && (karte!!.hatPin || ausfallBetrieb) }
        dienst.geaendert = { runOnUiThread { anzeigen() } }
        this.dienst = dienst
        dienst.starten()
    }

    private fun stopDienst() {
        dienst?.beenden()
        dienst = null
        // The card is closed after the service stops, so the service never holds a closed card.
        karte?.close()
        karte = null
    }

    /**
     * Eine Wartungsrunde: Karte prüfen, fälligen Monatsbeleg anstoßen, tägliche Sicherung.
     * Läuft nie zweimal gleichzeitig; Fehler werden protokolliert, nicht geworfen.
     */
    private fun wartungRunde() {
        // If another round is already running, this call returns immediately without waiting or
        // queueing.
        if (!wartungLaeuft.compareAndSet(false, true)) return
        try {
            val k = karte
            val s = stand
            if (k != null && s != null && s.gestartet && !s.geschlossen) {
                // The card is checked only while a business day is open. The result is stored for
                // display, and null presumably means no problem.
                kartenProblem = k.pruefen()
                if (kette != null) {
                    if (k.hatPin || ausfallBetrieb) {
                        // The monthly receipt is triggered only when the card has its PIN or
                        // outage mode is on, and the service is prompted only when
                        // monatsbelegFaellig returns a non-null result.
                        kette!!.monatsbelegFaellig(k, LocalDateTime.now())?.let { dienst?.jetzt() }
                    }
                }
            }
            // Tägliche Sicherung.
            ablage.sicherungTaeglich()
        } catch (e: Exception) {
            ablage.protokoll("Wartung: ${e.message}")
        } finally {
            // The flag is cleared in finally, so an exception never blocks later rounds.
            wartungLaeuft.set(false)
        }
    }

    companion object
}
