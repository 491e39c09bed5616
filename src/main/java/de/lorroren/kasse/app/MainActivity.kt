/*
 * Shows the point-of-sale web page from the configured server in a full-screen WebView, with a
 * native bottom bar below it that holds a menu button, a status line and an online label. onCreate
 * builds the views and routes printer callbacks back to the UI thread. It then loads the stored
 * register state and starts signing setup only when that state is coupled. A single background
 * thread runs a maintenance round every 30 seconds and re-checks the card on USB broadcasts. A
 * once-per-second UI tick refreshes the bar, and fields shared by both threads are volatile.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import de.lorroren.kasse.druck.Drucker
import de.lorroren.kasse.karte.Kartenleser
import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.ServerApi
import de.lorroren.kasse.rksv.Signaturdienst
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    companion object {
        private const val DEP_EXPORT = 41
        private const val ZEIT = "dd.MM.yyyy HH:mm"
    }

    /**
     * Coroutines launched here run on the main thread, so dialogs, the menu and the preview can
     * touch views directly.
     */
    private val scope = MainScope()
    /**
     * Every lateinit field is assigned near the start of onCreate, and reading one earlier throws.
     * Internal ones can be reached from elsewhere in the module.
     */
    internal lateinit var einst: Einstellungen
    private lateinit var ablage: KassenAblage
    internal lateinit var updater: Updater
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
    private val wartungLaeuft = AtomicBoolean(false)

    @Volatile private var stand: Kassenstand? = null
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
    @Volatile private var ausfallBetrieb = false
    internal lateinit var leser: Kartenleser
    private var mitNachrichtenKanal = false

    private var hinweis: String? = null
    private var hinweisBis = 0L
    private var hinweisFehler = false

    /**
     * Epoch-millisecond deadline, so the first update check is not due until 20 seconds after the
     * activity is created.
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
            scope.launch { vorschauAnzeigen(this@MainActivity, bilder, drucken) }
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
        registerReceiver(usbEmpfaenger, filter, if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0)
    }

    // --- Oberfläche (ohne Layout-Datei) ---

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun aufbauen() {
        web = WebView(this)
        val taste = Button(this).apply {
            text = "☰  Kasse"; isAllCaps = false; textSize = 15f
            setOnClickListener { scope.launch { menueOeffnen(this@MainActivity) } }
        }
        statusText = TextView(this).apply {
            textSize = 14f; maxLines = 2; setPadding(dp(8), 0, dp(8), 0)
            setOnClickListener {
                // Nur bei vorhandener Karte ohne PIN
                val k = karte
                if (k != null && !k.hatPin) scope.launch { kartePinPruefen(this@MainActivity) }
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
            // -1 is MATCH_PARENT. Height 0 with weight 1 lets the WebView fill everything above
            // the 48dp bar.
            addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(leiste, LinearLayout.LayoutParams(-1, dp(48)))
        }
        randAbstand(wurzel)
        setContentView(wurzel)
        // Helle Symbole in Status- und Navigationsleiste
        if (Build.VERSION.SDK_INT >= 30) {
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
            if (Build.VERSION.SDK_INT >= 30) {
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

    private var antwortKanal: JavaScriptReplyProxy? = null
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

}
