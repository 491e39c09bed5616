/*
 * Shows the point-of-sale web page from the configured server in a full-screen WebView, with a
 * native bottom bar below it that holds a menu button, a status line and an online label. onCreate
 * builds the views and routes printer callbacks back to the UI thread. It then loads the stored
 * register state and starts signing setup only when that state is coupled. A single background
 * thread runs a maintenance round every 30 seconds and re-checks the card on USB broadcasts. A
 * once-per-second UI tick refreshes the bar, and fields shared by both threads are volatile.
 */
package de.lorroren.kasse.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import de.lorroren.kasse.druck.Drucker
import de.lorroren.kasse.karte.KartenFehler
import de.lorroren.kasse.karte.Kartenleser
import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.karte.Signaturkarte
import de.lorroren.kasse.rksv.B64
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Dep
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.NetzFehler
import de.lorroren.kasse.rksv.OffenerBeleg
import de.lorroren.kasse.rksv.RksvCodec
import de.lorroren.kasse.rksv.ServerApi
import de.lorroren.kasse.rksv.Signaturdienst
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : Activity() {
    companion object {
        private const val DEP_EXPORT = 41
        private const val ZEIT = "dd.MM.yyyy HH:mm"
    }

    /**
     * Coroutines launched here run on the main thread, so dialogs, the menu and the preview can
     * touch views directly.
     *
     * Coroutines launched here start on the main thread, so message handling and anzeigen run on
     * the UI thread unless a block switches dispatcher.
     */
    private val scope = MainScope()
    /**
     * Every lateinit field is assigned near the start of onCreate, and reading one earlier throws.
     * Internal ones can be reached from elsewhere in the module.
     *
     * These lateinit fields must be assigned before either method runs, otherwise access throws
     * UninitializedPropertyAccessException.
     */
    // Drucker und Einstellungen der App
    internal lateinit var einst: Einstellungen
    private lateinit var ablage: KassenAblage
    internal lateinit var updater: Updater
    /**
     * Must be assigned before any flow runs, otherwise reading it throws.
     */
    internal lateinit var dlg: Dialoge
    private lateinit var drucker: Drucker

    private lateinit var web: WebView
    private lateinit var statusText: TextView
    private lateinit var onlineText: TextView

    /**
     * With one thread, maintenance rounds and USB-triggered card checks queue behind each other
     * and never run at the same time.
     */
    private val wartung = Executors.newSingleThreadScheduledExecutor()
    // Genau eine Wartungsrunde gleichzeitig.
    private val wartungLaeuft = AtomicBoolean(false)

    // ── RKSV-Zustand ──────────────────────────────────────────────────────────
    // RKSV-Dienste.
    // Der aktuelle Kassenstand – für die Koppel-Sperre.
    /**
     * Null means no register is set up; ausfall and ausserBetrieb treat that as no register in
     * service.
     *
     * Each action copies this into a local before checking it, so a concurrent replacement cannot
     * change the value between the checks and its use. A null value means no state is known yet.
     */
    @Volatile private var stand: Kassenstand? = null
    /**
     * These fields are volatile because wartungRunde reads them on an IO thread while the UI
     * thread replaces them in rksvStarten and stopDienst.
     *
     * These fields are volatile because karte is assigned inside a dlg.warten block, which may run
     * off the calling thread.
     *
     * Volatile, so the block run through dlg.warten sees the latest chain and state assigned from
     * any thread.
     */
    @Volatile private var kette: Belegkette? = null
    @Volatile internal var dienst: Signaturdienst? = null
    /**
     * Read on both the UI thread and the executor thread, so volatile makes a newly assigned card
     * visible to both.
     */
    @Volatile private var karte: Kartensignierer? = null
    /**
     * Written on the executor thread with the result of the card check.
     */
    @Volatile private var kartenProblem: String? = null
    // Ausfallbetrieb: die Signaturkarte ist defekt
    /**
     * Only set true after the confirmation in ausfall; cleared by switching off there or by a
     * successful PIN check.
     *
     * Cleared only after a completed card swap, when the register restarts with the new signer.
     */
    @Volatile private var ausfallBetrieb = false
    internal lateinit var leser: Kartenleser
    // Ob der WebMessageListener verfügbar ist (sonst JS-Interface).
    private var mitNachrichtenKanal = false

    /**
     * The hint is shown until hinweisBis and is only removed when anzeigen next runs after that
     * time.
     */
    private var hinweis: String? = null
    private var hinweisBis = 0L
    private var hinweisFehler = false

    /**
     * Epoch-millisecond deadline, so the first update check is not due until 20 seconds after the
     * activity is created.
     *
     * The first update check happens about 20 seconds after creation, and anzeigen schedules each
     * later check 6 hours ahead.
     */
    private var naechsteUpdatePruefung = System.currentTimeMillis() + 20_000

    // Bei USB-Erlaubnis oder abgezogenem Gerät die Karte im Hintergrund neu prüfen.
    private val usbEmpfaenger = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // onReceive runs on the main thread, so the card check is handed to the executor to
            // keep the UI responsive.
            wartung.execute {
                // Copied to a local so the null check and the call use the same instance even if
                // the field changes in between.
                val k = karte
                // Without a card nothing is checked, and any earlier problem text stays as it was.
                if (k != null) kartenProblem = k.pruefen()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The window draws behind the system bars, and randAbstand then pads the content back
            // inside them.
            window.setDecorFitsSystemWindows(false)
        }

        dlg = Dialoge(this)
        einst = Einstellungen(this)
        ablage = KassenAblage(this)
        updater = Updater(this)
        leser = Kartenleser(this)
        // Set before the page loads or any signing starts, so every server request carries the app
        // version.
        ServerApi.userAgent = "LorrorenKasse-Android/${Updater.version}"

        aufbauen()
        drucker = Drucker(applicationContext, einst)
        // Printer events may arrive off the UI thread, so each callback hops to it before touching
        // views.
        drucker.fehler = { m -> runOnUiThread { melden(m, true) } }
        drucker.systemDruck = { html -> runOnUiThread { systemDrucken(html) } }
        // The preview is a coroutine launched from the UI thread, so it can suspend while waiting
        // on the user.
        drucker.vorschau = { bilder, drucken -> runOnUiThread {
            scope.launch { druckVorschau(bilder, drucken) }
        } }
        drucker.starten()
        // If the state is unreadable, it is logged and shown in a dialog, and stand stays null,
        // which skips rksvStarten below.
        try {
            stand = ablage.laden()
        } catch (e: Exception) {
            ablage.protokoll("Kassenstand nicht lesbar: $e")
            scope.launch { dlg.meldung("Der Kassenstand konnte nicht gelesen werden: ${e.message}\nBitte Musterfirma kontaktieren.") }
            stand = null
        }

        webEinrichten()
        web.loadUrl("${einst.server.trimEnd('/')}/pos")

        // A null or uncoupled state leaves signing off entirely.
        if (stand?.gekoppelt == true) rksvStarten()

        // The first round runs 5 seconds after start and each later one 30 seconds after the
        // previous round ends, so rounds never overlap.
        wartung.scheduleWithFixedDelay(::wartungRunde, 5, 30, TimeUnit.SECONDS)
        // Posting starts the tick on the UI thread, and each run schedules the next one a second
        // later.
        web.post(anzeigeTakt)
        // Nach einer Aktualisierung einmal auf die neue Version hinweisen
        val saved = einst.letzteVersion
        // letzteVersion is null on a first start, so no notice is shown. If it is stored as an
        // older version, the update notice appears once, because the current version is saved
        // right after.
        if (saved != null) {
            if (saved != Updater.version) melden("Die Kasse wurde auf Version ${Updater.version} aktualisiert.", false)
        }
        einst.letzteVersion = Updater.version

        val filter = IntentFilter("de.lorroren.kasse.USB_ERLAUBNIS").apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // The custom permission action is not exported, so other apps cannot send it. Before API
        // 33 the flags argument is simply 0.
        registerReceiver(usbEmpfaenger, filter, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else 0)
    }

    // --- Oberfläche (ohne Layout-Datei) ---

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun aufbauen() {
        web = WebView(this)
        val taste = Button(this).apply {
            text = "☰  Kasse"; isAllCaps = false; textSize = 15f
            setOnClickListener { scope.launch { aufbauenMenue() } }
        }
        statusText = TextView(this).apply {
            textSize = 14f; maxLines = 2; setPadding(dp(8), 0, dp(8), 0)
            setOnClickListener {
                // Nur bei vorhandener Karte ohne PIN
                val k = karte
                if (k != null && !k.hatPin) scope.launch { aufbauenPinAbfrage() }
            }
        }
        onlineText = TextView(this).apply { textSize = 14f; typeface = Typeface.DEFAULT_BOLD }

        val leiste = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.rgb(243, 244, 246))
            setPadding(dp(4), 0, dp(10), 0)
            addView(taste, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)))
            // Width 0 with weight 1 gives the status text all the space left between the menu
            // button and the online label.
            addView(statusText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(onlineText)
        }
        val wurzel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(10, 10, 12))
            // Height 0 with weight 1 lets the WebView fill everything above the 48dp bar.
            addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(leiste, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        }
        randAbstand(wurzel)
        setContentView(wurzel)
        // Helle Symbole in Status- und Navigationsleiste
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Passing 0 as the appearance while both light flags are in the mask clears them, so
            // the bar icons are drawn light on the dark background.
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }
    }

    /** Polstert die Ansicht um Systemleisten, Display-Ausschnitt und Tastatur. */
    private fun randAbstand(view: View) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val tastatur = insets.getInsets(WindowInsets.Type.ime()).bottom
                // The bottom takes the larger of the bar and the keyboard. With a 48px nav bar and
                // a 700px keyboard the padding is 700, so the bottom bar stays visible above the
                // keyboard.
                v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, tastatur))
                // Consuming the insets stops them from reaching the child views, so the WebView
                // and bar are not padded a second time.
                WindowInsets.CONSUMED
            } else {
                // Older versions report only system window insets here, with no separate keyboard
                // or cutout values.
                @Suppress("DEPRECATION")
                v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                @Suppress("DEPRECATION") insets.consumeSystemWindowInsets()
            }
        }
    }

    private val anzeigeTakt = object : Runnable {
        override fun run() {
            anzeigen(); web.postDelayed(this, 1000)
        }
    }

    // --- WebView-Brücke ---

    // Antwortkanal der Kasse aus dem WebMessageListener.
    private var antwortKanal: JavaScriptReplyProxy? = null
    // Ob die Kassenseite nicht geladen werden konnte.
    /**
     * When set and the service is online, anzeigen reloads the web view once and clears the flag.
     */
    private var seiteFehlt = false

    // Stellt der Seite eine chrome.webview-artige Schnittstelle über LorrorenHost bereit.
    private fun shim(): String = """
        (function () {
          if (window.__sfKasse) return; window.__sfKasse = 1;
          window.lorrorenKasse = { version: '${Updater.version}', plattform: 'android' };
          var h = window.LorrorenHost; if (!h) return;
          var hoerer = [];
          window.__sfEmpfang = function (json) {
            var d; try { d = JSON.parse(json); } catch (e) { return; }
            hoerer.slice().forEach(function (f) { try { f({ data: d }); } catch (e) {} });
          };
          window.chrome = window.chrome || {};
          window.chrome.webview = {
            postMessage: function (m) { h.postMessage(JSON.stringify(m)); },
            addEventListener: function (t, f) { if (t === 'message') hoerer.push(f); },
            removeEventListener: function (t, f) { hoerer = hoerer.filter(function (x) { return x !== f; }); }
          };
          if ('onmessage' in h) h.onmessage = function (e) { window.__sfEmpfang(e.data); };
          h.postMessage(JSON.stringify({ type: 'hallo' }));
        })();
    """.trimIndent()

    // --- Hilfen ---

    private fun herkunft(): String { val u = Uri.parse(einst.server); return "${u.scheme}://${u.authority}" }

    // --- Brücke, Systemdruck, RKSV-Dienst und Wartung ---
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
            WebViewCompat.addWebMessageListener(web, "LorrorenHost", herkunfte) { _, nachricht, _, istHauptframe, antwort ->
                if (!istHauptframe) return@addWebMessageListener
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

    // --- Offline-Verkauf und Statusanzeige ---
    /*
     * Hosts the till's web page and, when it cannot reach the online service, signs sales itself
     * through the signature card chain and answers the page with the receipt data. offlineVerkauf
     * validates register and card state, sums the order's tax breakdown per rate, signs off the main
     * thread, logs the result and then calls anzeigen. anzeigen turns the shared state (stand, karte,
     * kartenProblem, dienst and the temporary hint) into status text, colours and a kasse-status
     * message for the page. melden sets that hint for 15 seconds. Volatile fields are copied into
     * locals first so each pass works on one consistent snapshot.
     */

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
                offlineVerkaufBeleg(k, netto, signierer, order)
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
        antworten(antwort)
        anzeigen()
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

    // --- Hauptmenü ---
    /*
     * Shows the register's main menu and runs the chosen action. Each entry pairs a label with a
     * suspend action. The labels go to dlg.auswahl, and the returned index picks the action to await.
     */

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

    // --- PIN, Ausfallbetrieb und Außerbetriebnahme ---
    /*
     * Runs the register's operator flows: PIN entry, switching outage mode, and taking the register
     * out of service with a closing receipt. The register state, card signer, receipt chain and
     * signing service sit in volatile fields so writes are seen across threads. Each flow first checks
     * that a started register with a card exists, asks through dlg, runs slow card or server work
     * inside dlg.warten, then calls dienst?.jetzt() and anzeigen() to refresh. Closing the register
     * needs a verified PIN, so it may call pinAbfragen first, and on success it offers the DEP export.
     */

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
            val aufforderung = (meldung?.let { "$it\n\n" } ?: "") +
                "Bitte den PIN der A-Trust-Signaturkarte eingeben. Er bleibt nur bis zum Beenden der Kasse gespeichert."
            // A null PIN, from cancelling, leaves the loop and only refreshes the display.
            val pin = dlg.pin(aufforderung) ?: break
            // pinSetzen yields null on success, otherwise an error text.
            val fehler = dlg.warten("PIN wird geprüft …") { pinSetzen(kartensignierer, pin) }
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
                ausserBetriebBeleg(anlage, api, registriert, unterschrift)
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

    // --- Kartentausch ---
    /*
     * Replaces the signing card of a running register inside an Android activity that keeps the
     * register state, receipt chain, card signer and signing service in volatile fields. The swap
     * reads the new card and rejects it if it is inactive, is the current card or was already
     * replaced. It then asks for confirmation and the PIN, and stops the signing service before the
     * server-side swap runs. Every exit calls rksvStarten, so the register resumes with its old setup,
     * or with the new signer only when the swap fully completed.
     */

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
        // neuePinSetzen returns null for an accepted PIN. Otherwise its text is shown above the next
        // prompt, and text containing "gesperrt" ends the swap. Cancelling the prompt aborts.
        while (true) {
            val frage = (hinweis?.plus("\n\n") ?: "") + "Bitte den PIN der NEUEN Signaturkarte ($neueSerie) eingeben."
            val pin = dlg.pin(frage) ?: run { neuerSigner.close(); rksvStarten(); return }
            hinweis = dlg.warten("PIN wird geprüft …") { neuePinSetzen(neuerSigner, pin) }
            if (hinweis == null) break
            if (hinweis.contains("gesperrt")) {
                dlg.meldung(hinweis); neuerSigner.close(); rksvStarten(); return
            }
        }

        // Durchführung: Signaturdienst stoppen → serverseitiger Kartentausch → Dienst mit neuer Karte
        dienst?.beenden(); dienst = null
        // Stays false unless karteTauschen has switched the chain to the new card (getauscht), even
        // when a later step throws; otherwise the finally block falls back to the old setup.
        val getauscht = Ref.BooleanRef()
        var tauschFertig = false
        try {
            val api = ServerApi(checkNotNull(stand.server), stand.geheimnis)
            try {
                dlg.warten("Karte wird getauscht …") {
                    karteTauschen(kette, api, stand, neueSerie, zertB64, getauscht, neuerSigner)
                }
            } finally {
                tauschFertig = getauscht.element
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
            if (tauschFertig) {
                ausfallBetrieb = false; karte = null; rksvStarten(neuerSigner)   // Belege ab jetzt mit neuer Karte
            } else {
                neuerSigner.close(); rksvStarten()
            }
            dienst?.jetzt()
            anzeigen()
        }
        if (!tauschFertig) return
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

    // --- Einrichtung ---
    /*
     * Runs the guided setup of a register with a signature card, inside an activity whose interface is
     * a WebView. The suspend einrichten first checks the stored Kassenstand: it stops for a register
     * that is already running, and it archives a closed one. It then reads the card, pairs with the
     * server using the web login token when not yet paired, reports the card certificate and starts
     * RKSV processing. Last, it asks for the PIN and creates the start receipt. State sits in the
     * volatile fields, which setup replaces step by step, saving each change through ablage before the
     * next server call.
     */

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

            // Any card still open is closed before reading; karte is replaced by rksvStarten once
            // the certificate is reported.
            karte?.close()
            val (serie, zertifikat, alterKartentyp) = dlg.warten("Karte wird gelesen \u2026") {
                kartenDaten()
            }
            if (alterKartentyp != null) {
                dlg.meldung(
                    "Achtung: Diese Karte ($alterKartentyp) ist seit 07.06.2025 nicht mehr zugelassen. Bitte bei A-Trust eine neue Karte bestellen."
                )
            }
            // Per the message, serial "0" marks a card that has not been activated. Setup stops
            // here.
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
                    koppelnAntwort(token)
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
            dlg.warten("Startbeleg wird erstellt \u2026") { einrichtenStart(signierer, aktuelleKette, api) }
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

    /*
     * Drives the register's actions from the activity. Menu steps run as suspend functions on a
     * main-thread coroutine scope and read the shared Kassenstand snapshot held in stand. finanzOnline
     * shows the registration values for the signature card and the register. depExport asks the system
     * to create a zip document, and onActivityResult passes the chosen URI to depSchreiben.
     */

    // ------------------------------ Steuerung ------------------------------
    private suspend fun webToken(): String? = suspendCancellableCoroutine { c ->
        web.evaluateJavascript("localStorage.getItem('sf_pos_token')", WebTokenRueckgabe(c))
    }

    private suspend fun finanzOnline() {
        val s = stand
        if (s == null || !s.gekoppelt || s.zertSerie.isNullOrEmpty()) {
            dlg.meldung("Die Signaturkarte ist noch nicht eingerichtet."); return
        }
        dlg.werteliste(
            "Registrierkasse in FinanzOnline melden",
            "FinanzOnline → Eingaben → Registrierkassen. Zuerst die Signaturerstellungseinheit, danach die Registrierkasse melden.",
            listOf(
                "1. Signaturerstellungseinheit" to null,
                "Art" to "Signaturkarte",
                "Vertrauensdiensteanbieter" to "A-Trust (AT1)",
                "Seriennummer des Zertifikats (hex)" to s.zertSerie,
                "2. Registrierkasse" to null,
                "Kassenidentifikationsnummer" to s.kassenId,
                "AES-Schlüssel" to s.aesSchluessel,
                "Prüfwert" to RksvCodec.pruefwert(s.aesSchluessel!!)
            ),
            "Den AES-Schlüssel vertraulich behandeln. Danach den Startbeleg mit der BMF Belegcheck-App prüfen."
        )
    }

    private suspend fun depExport() {
        val s = stand
        // The "no receipts" message appears only when no archive exists and the state is missing,
        // uncoupled, or not started without a DEP file. A coupled, started register passes even
        // with no archives.
        if ((s == null || !s.gekoppelt || (!s.gestartet && !ablage.depDatei.exists())) &&
            ablage.archive().isEmpty()
        ) { dlg.meldung("Auf diesem Gerät sind noch keine Belege vorhanden."); return }
        val namen = "Lorroren-DEP-${LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm"))}.zip"
        // The request code must match the check in onActivityResult, or the chosen file is never
        // written.
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, namen),
            DEP_EXPORT)
    }

    @Deprecated("Activity-API")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        super.onActivityResult(req, res, data)
        // A cancelled picker returns no data, so nothing is written.
        val uri = data?.data ?: return
        if (req == DEP_EXPORT && res == RESULT_OK)
            scope.launch {
                depSchreiben(uri)
            }
    }

    // --- DEP schreiben ---
    /*
     * Exports the register's data capture log as a ZIP file to a destination the user picked. For the
     * active register, it first uploads the chain's receipts and fetches the server's log. If that is
     * not possible, it falls back to the receipt lines stored on this device. Each archived register
     * is then added from its folder's dep.txt. A text summary is built up in parallel and written as
     * the last ZIP entry. A dialog then reports the total receipt count.
     */

    /** Datenerfassungsprotokoll (DEP) als ZIP exportieren.
     *
     *  Inhalt: je Kasse eine DEP-JSON (vom Server, wenn erreichbar; sonst aus
     *  dem lokalen Logbuch dieses Geräts) als Exportformat nach § 7 der Anlage
     *  zur RKSV; dazu je Kasse ein Abschnitt in LIESMICH.txt mit Belegzahl,
     *  Zeitspanne, verwendeten Signaturkarten und Herkunft der Daten.
     *  Abgelegte Kassen werden aus dem Archiv ergänzt. */
    private suspend fun depSchreiben(ziel: Uri) {
        try {
            // Set to false inside the warten block when the local fallback is used. It is read
            // after the block to decide whether the warning text goes into the final message.
            var komplett = true
            val anzahl = dlg.warten("DEP wird exportiert …") {
                // Reads the state once, so the whole export works on one snapshot even if the
                // field is reassigned meanwhile.
                val aktuell = stand
                val hinweis = StringBuilder().apply {
                    append("Datenerfassungsprotokoll (DEP) der Registrierkasse(n)").append('\n')
                    append("Erstellt am ")
                        .append(LocalDateTime.now()
                            .format(DateTimeFormatter.ofPattern(ZEIT)))
                        .append(" mit Nordtisch Kasse ${Updater.version} (Android) auf ${einst.geraetename}").append('\n')
                    append("Format: Exportformat nach § 7 der Anlage zur RKSV (JSON) – je Signaturkarte eine Belegegruppe.").append('\n')
                    append('\n')
                }
                var belege = 0
                // A null stream fails the !! check. The outer catch then reports "Export
                // fehlgeschlagen".
                contentResolver.openOutputStream(ziel)!!.use { ausgabe ->
                    ZipOutputStream(ausgabe).use { zip ->
                        fun abschnitt(name: String, dep: JSONObject, quelle: String,
                                      zustand: String) {
                            // Zeitpunkt eines Belegs aus dem fünften Feld seines QR-Codes
                            fun zeit(beleg: String): String =
                                RksvCodec.qrCode(beleg).split('_')[4].replace('T', ' ')

                            // These are the section's receipts. The first and last entries give
                            // the time span in the summary, and the size is added to the total.
                            val abschnittBelege = Dep.belege(dep)
                            val datei = "DEP-$name.json"
                            // Each entry must be opened, written and closed in this order before
                            // the next putNextEntry.
                            zip.putNextEntry(ZipEntry(datei))
                            zip.write(dep.toString().toByteArray(Charsets.UTF_8))
                            zip.closeEntry()
                            hinweis.append("Registrierkasse $name ($zustand)").append('\n')
                            hinweis.append("  Datei: $datei – ${abschnittBelege.size} Belege")
                            if (abschnittBelege.isNotEmpty()) {
                                hinweis.append(
                                    ", ${zeit(abschnittBelege.first())} bis ${zeit(abschnittBelege.last())}")
                            }
                            hinweis.append('\n')
                            hinweis.append("  Signaturkarten (Zertifikat-Seriennummer): ")
                                .append(Dep.karten(dep).joinToString()).append('\n')
                            hinweis.append("  Quelle: $quelle").append('\n')
                            hinweis.append('\n')
                            belege += abschnittBelege.size
                        }
                        // Covers the active register only if it is paired and either started or
                        // already has a local log file. Otherwise only archives are exported.
                        if (aktuell != null && aktuell.gekoppelt && (aktuell.gestartet || ablage.depDatei.exists())) {
                            val serverDep = try {
                                // Erst die Belege der Kette hochladen, dann das
                                // DEP vom Server abrufen – nur wenn keine Belege
                                // mehr offen sind.
                                val s = ServerApi(aktuell.server!!, aktuell.geheimnis)
                                // Uploads pending receipts first, so the server log can include
                                // them.
                                kette?.hochladen(s)
                                // While receipts are still open, the server copy would be
                                // incomplete, so null forces the local fallback.
                                if (aktuell.offen.isEmpty()) s.dep() else null
                            } catch (e: Exception) {
                                // Any network or server error is only logged. Returning null
                                // selects the local log instead of aborting the export.
                                ablage.protokoll("DEP vom Server: ${e.message}"); null
                            }
                            var json = serverDep
                            val quelle = if (json != null) {
                                "Nordtisch-Server (alle Belege der Kasse)"
                            } else {
                                komplett = false
                                // Certificates are looked up by serial number in the current
                                // state, so each signature card in the log can be resolved.
                                json = Dep.erstellen(ablage.depZeilen(), GesamtZertifikatZuReferenz(aktuell))
                                "dieses Gerät – ohne Verbindung zum Server, enthält nur die hier signierten Belege"
                            }
                            // A missing register id throws here, and the outer catch reports it as
                            // a failed export.
                            val kassenId = aktuell.kassenId!!
                            val zustand = if (aktuell.geschlossen) "außer Betrieb" else "in Betrieb"
                            // Non-null in both branches: either the server result or the locally
                            // built log.
                            abschnitt(kassenId, json!!, quelle, zustand)
                        }
                        // Abgelegte Kassen aus dem Archiv.
                        ablage.archive().forEach { ordner ->
                            val archivStand = ablage.archivStand(ordner)
                            // Without a stored id, the archive folder's name labels the section
                            // and the file name.
                            val kassenId = archivStand.kassenId ?: ordner.name
                            abschnitt(kassenId,
                                Dep.erstellen(ablage.depZeilen(File(ordner, "dep.txt")), QuelleZertifikatZuReferenz(archivStand)),
                                "Archiv dieses Geräts",
                                "außer Betrieb")
                        }
                        // The summary is written after all sections, so it lists every register
                        // and the final count.
                        hinweis.append("Der AES-Schlüssel ist aus Sicherheitsgründen nicht enthalten; er wurde bei der Registrierung in FinanzOnline gemeldet.").append('\n')
                        hinweis.append("Aufbewahrungspflicht: 7 Jahre.").append('\n')
                        zip.putNextEntry(ZipEntry("LIESMICH.txt"))
                        // The leading byte order mark lets text editors detect the file as UTF-8.
                        zip.write("\uFEFF$hinweis".toByteArray(Charsets.UTF_8))
                        zip.closeEntry()
                    }
                }
                // The sum over all sections, including archives, becomes anzahl.
                return@warten belege
            }
            ablage.protokoll("DEP exportiert: $anzahl Belege → $ziel")
            dlg.meldung("$anzahl Belege exportiert." +
                (if (komplett) "" else
                    "\n\nAchtung: Keine Verbindung zu Nordtisch – exportiert wurden nur die Belege dieses Geräts. Das vollständige DEP später erneut exportieren oder im Restaurant-Panel unter Registrierkasse herunterladen."))
        } catch (e: Exception) {
            // Catches failures from both the ZIP writing and the block itself. Because the ZIP is
            // closed by use, the stream is not left open.
            ablage.protokoll("DEP-Export: $e")
            dlg.meldung("Export fehlgeschlagen: ${e.message}")
        }
    }

    // --- Einstellungen ---
    /*
     * Runs a settings menu for the activity in a loop. Each round rebuilds the entries from the
     * current values in einst and the printer, so a change shows up the next time the menu appears.
     * Each choice toggles a flag, asks for a value or opens a sub-dialog, then returns to the menu.
     * The server address is locked while the volatile stand reports a coupling, and changing the
     * address restarts the activity through recreate.
     */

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

    // --- Drucker und Startbildschirm ---
    /*
     * Holds two settings actions of the till activity: choosing the receipt printer and switching
     * whether the app serves as the home screen. Printer choice runs as one suspending dialog chain.
     * It picks a type, then a device or address depending on that type, stores both in einst and
     * finally offers a test print. The home-screen switch enables or disables a launcher alias
     * component and flips the stored flag to match. The dialog helper, printer and settings objects
     * are shared by both paths.
     */

    /**
     * Drucker-Auswahl: erst die Art, dann (je nach Art) Gerät/Adresse und auf Wunsch ein Testdruck.
     */
    private suspend fun druckerWaehlen() {
        // Keys and values come from the same map, so the index chosen among the names also selects
        // the matching type key.
        val arten = Drucker.ARTEN.keys.toList()
        val artenNamen = Drucker.ARTEN.values.toList()
        val wahl = dlg.auswahl("Bondrucker", artenNamen)
        // A negative result means the choice was cancelled and nothing is saved.
        if (wahl < 0) return
        val art = arten[wahl]

        var adresse = ""
        when (art) {
            "usb" -> {
                val geraete = drucker.usbDrucker()
                // With zero or one USB device, adresse keeps its initial value and is stored
                // unchanged; a list is shown only when there is more than one device.
                if (geraete.size > 1) {
                    val namen = geraete.map { g ->
                        "${g.productName ?: "USB-Drucker"}  " +
                                "(%04X:%04X)".format(g.vendorId, g.productId)
                    }
                    val i = dlg.auswahl("USB-Drucker", namen)
                    if (i < 0) return
                    // Stored as lowercase vendor:product, for example vendor 0x0483 and product
                    // 0x5743 become "0483:5743".
                    adresse = "%04x:%04x".format(geraete[i].vendorId, geraete[i].productId)
                }
                einst.druckerAdresse = adresse
            }
            "sunmi" -> {
                // A missing Sunmi printer only shows a warning; the type is still saved further
                // down.
                if (!drucker.hatSunmi) {
                    dlg.meldung(
                        "Auf diesem Gerät wurde kein eingebauter Sunmi-Drucker gefunden.")
                }
            }
            "netzwerk" -> {
                // The old address is offered only if the previous type was also network, because
                // other types store different address forms.
                val vorhanden = if (einst.druckerArt == "netzwerk")
                    einst.druckerAdresse else ""
                val eingabe = texteingabe("Netzwerk-Bondrucker", vorhanden,
                    "IP-Adresse des Druckers, z. B. 192.168.1.50 (Port 9100) oder 192.168.1.50:9100")
                    ?: return
                einst.druckerAdresse = eingabe.trim()
            }
            "bluetooth" -> {
                // From API 31 on, connecting needs a runtime permission. The method stops after
                // requesting it, so the user has to choose the printer again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 7)
                    dlg.meldung("Bitte Bluetooth für die Kasse erlauben und den Drucker dann erneut wählen.")
                    return
                }
                val geraete = drucker.bluetoothGeraete()
                if (geraete.isEmpty()) {
                    dlg.meldung("Keine gekoppelten Bluetooth-Geräte. Bitte den Drucker zuerst in den Android-Einstellungen unter Bluetooth koppeln.")
                    return
                }
                val namen = geraete.map { "${it.first}  (${it.second})" }
                val i = dlg.auswahl("Bluetooth-Drucker", namen)
                if (i < 0) return
                einst.druckerAdresse = geraete[i].second
            }
        }

        // Reached only by branches that did not return, and always after the address is written.
        einst.druckerArt = art
        if (art == "keiner") return

        val frage = "Drucker eingestellt: ${drucker.beschreibung()}\n\nJetzt einen Testbon drucken?"
        if (dlg.frage(frage, "Testdruck", "Nein")) drucker.testdruck()
    }

    /**
     * Suspends until the dialog closes. ergebnis is set only by the save button, so cancelling or
     * dismissing it any other way yields null.
     */
    private suspend fun texteingabe(titel: String, vorhanden: String, hinweis: String? = null): String? =
        suspendCancellableCoroutine { cont ->
            val feld = EditText(this).apply {
                setText(vorhanden); setSingleLine(); setSelection(vorhanden.length)
            }
            val rahmen = LinearLayout(this).apply {
                setPadding(dp(24), dp(8), dp(24), 0); addView(feld, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            var ergebnis: String? = null
            val dlg = AlertDialog.Builder(this).setTitle(titel).setMessage(hinweis).setView(rahmen)
                .setPositiveButton("Speichern") { _, _ -> ergebnis = feld.text.toString() }
                .setNegativeButton("Abbrechen", null)
                .setOnDismissListener { if (cont.isActive) cont.resume(ergebnis) }.show()
            cont.invokeOnCancellation { dlg.dismiss() }
        }

    /**
     * Schaltet um, ob die Kasse als Startbildschirm dient.
     */
    private suspend fun startbildschirmUmschalten() {
        // The current flag decides the direction: if it is set, the alias is disabled, otherwise
        // it is enabled. DONT_KILL_APP keeps the running process alive.
        val ist = einst.startbildschirm
        val alias = ComponentName(this, "de.lorroren.kasse.app.Startbildschirm")
        packageManager.setComponentEnabledSetting(
            alias,
            if (ist) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        einst.startbildschirm = !ist
        if (ist) {
            dlg.meldung("Die Kasse ist nicht mehr der Startbildschirm. Mit der Home-Taste kommt wieder der normale Android-Startbildschirm.")
        } else {
            dlg.meldung("Android fragt jetzt, welche App als Startbildschirm dienen soll: bitte \u201eMusterapp\u201c und \u201eImmer\u201c w\u00e4hlen.")
            // Starting a home intent lets the system offer the newly enabled alias as a choice.
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        }
    }

    /*
     * Android activity code that checks for and installs app updates and releases resources when the
     * activity closes. The update check calls `updater.suchen` on the IO dispatcher. If it finds a
     * ready version, it announces it, and when the user asked for the check it goes straight to
     * installing. Installing first asks the user to confirm, counting receipts that are still open in
     * the shared `stand`. It then makes sure installing is allowed and runs the installer inside a
     * wait dialog.
     */

    // ─── Update prüfen ───────────────────────────────────────

    private suspend fun updateSuchen(meldung: Boolean) {
        // `meldung` true means the user started the check. Only then are the up-to-date message
        // and failures shown in a dialog; otherwise failures go only to the log.
        try {
            val version = withContext(Dispatchers.IO) { updater.suchen(einst.server) }
            if (version != null) {
                melden("Update $version ist bereit – ☰ → „Update $version jetzt installieren“.", false)
                if (meldung) updateInstallieren()
            } else if (meldung) {
                dlg.meldung("Sie verwenden die aktuelle Version (${Updater.version}).")
            }
        } catch (e: Exception) {
            ablage.protokoll("Update-Suche: ${e.message}")
            if (meldung) dlg.meldung("Nach Updates suchen fehlgeschlagen: ${e.message}")
        }
    }

    private suspend fun updateInstallieren() {
        // Returns without asking anything when no version is ready to install.
        val version = updater.bereitVersion ?: return
        // For example, with 3 open receipts the warning says "3 Beleg(e) warten noch auf den
        // Upload" and is appended to the question.
        val offen = stand?.offen?.size ?: 0
        val hinweis = if (updater.hinweise.isNotBlank()) "\n\nNeu: ${updater.hinweise}" else ""
        val warnung = (if (offen > 0)
            "\n\n$offen Beleg(e) warten noch auf den Upload – sie bleiben gespeichert und werden danach übertragen." else "")
        if (!dlg.frage(
                "Update $version installieren?$hinweis\n\nDie Kasse wird dabei kurz beendet. " +
                "Danach muss der PIN der Signaturkarte erneut eingegeben werden.$warnung",
                "Jetzt installieren")
        ) return

        // Ohne Erlaubnis zum Installieren unbekannter Apps zuerst in den
        // passenden Einstellungs-Dialog führen.
        if (!updater.darfInstallieren()) {
            dlg.meldung("Bitte im nächsten Fenster „Beispiel POS“ das Installieren von " +
                "Updates erlauben und danach erneut „Update installieren“ wählen.")
            updater.erlaubnisOeffnen(this)
            // Returns after opening the settings, so the user has to choose the install again once
            // permission is granted.
            return
        }
        try {
            dlg.warten("Update wird vorbereitet …") {
                updater.installieren()
            }
        } catch (e: Exception) {
            dlg.meldung("Update konnte nicht installiert werden: ${e.message}")
        }
    }

    override fun onDestroy() {
        // The receiver may not be registered, so the error is ignored and teardown carries on.
        try { unregisterReceiver(usbEmpfaenger) } catch (_: Exception) {}
        web.removeCallbacks(anzeigeTakt)
        wartung.shutdownNow()
        stopDienst()
        // Cancels pending update coroutines before the WebView is destroyed.
        scope.cancel()
        web.destroy()
        super.onDestroy()
    }
}
