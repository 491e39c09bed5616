package de.lorroren.kasse.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import de.lorroren.kasse.stubs.Kassenserver
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

/** Test helpers: start the till, let the main looper run, answer its dialogs, play its page. */

val app get() = RuntimeEnvironment.getApplication()

/** Idles the main looper (real time passes for the IO threads) until [bedingung] holds. */
fun warteBis(ms: Long = 15_000, bedingung: () -> Boolean) {
    val ende = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (bedingung()) return
        if (System.currentTimeMillis() > ende) throw AssertionError("Bedingung nicht erfüllt nach $ms ms")
        Thread.sleep(10)
    }
}

private val laufend = mutableListOf<() -> Unit>()

/** Starts the real MainActivity against [server]; [aufraeumen] ends it after the test. */
fun kasseStarten(server: String = "http://127.0.0.1:9"): MainActivity {
    Einstellungen(app).server = server
    SeitenShadow.skripte.clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a -> laufend += { a.beenden() }; warteBis { true } }
}

/** A till server stand-in that [aufraeumen] stops after the test. */
fun neuerServer() = Kassenserver().also { laufend += it::stoppen }

/** Ends the till as Android does on closing (pause, stop, destroy), so its threads stop. */
fun MainActivity.beenden() {
    if (!isDestroyed) ReflectionHelpers.getField<ActivityController<*>>(shadowOf(this), "controller").pause().stop().destroy()
}

/** Call from each test class's @After. */
fun aufraeumen() { laufend.asReversed().forEach { it() }; laufend.clear() }

private fun alle(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { alle(g.getChildAt(it)) } } ?: emptyList())

/** The bottom bar: menu button, status line, online label. */
val MainActivity.leiste get() = alle(window.decorView).first { it is Button }.parent as ViewGroup
val MainActivity.statusZeile get() = (leiste.getChildAt(1) as TextView).text.toString()
val MainActivity.onlineAnzeige get() = (leiste.getChildAt(2) as TextView).text.toString()
val MainActivity.webView get() = alle(window.decorView).first { it is WebView } as WebView

/** A message of the page through the bridge object LorrorenHost. */
fun MainActivity.seite(json: String) {
    val host = shadowOf(webView).getJavascriptInterface("LorrorenHost")
    host.javaClass.getMethod("postMessage", String::class.java).invoke(host, json)
    warteBis { true }
}

/** Every message the app sent to the page (window.__sfEmpfang), oldest first. */
fun seitenAntworten(): List<JSONObject> = SeitenShadow.skripte.mapNotNull { (s, _) ->
    s.substringAfter("window.__sfEmpfang(", "").removeSuffix(")").takeIf { it.isNotEmpty() }
        ?.let { JSONObject(JSONTokener(it).nextValue() as String) }
}

/** Answers the app's read of the page's localStorage token as the page would. */
fun tokenGeben(token: String?) {
    warteBis { SeitenShadow.skripte.any { it.first.contains("sf_pos_token") } }
    SeitenShadow.skripte.last { it.first.contains("sf_pos_token") }.second!!
        .onReceiveValue(if (token == null) "null" else JSONObject.quote(token))
}

/** Waits for a shown dialog whose message, title or items contain [text]. */
fun dialog(text: String, ms: Long = 15_000): AlertDialog {
    var d: AlertDialog? = null
    warteBis(ms) {
        d = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && text in inhalt(it) }
        d != null
    }
    return d!!
}

fun inhalt(d: AlertDialog): String = shadowOf(d).let { s ->
    "${s.title} ${s.message} ${runCatching { s.items?.joinToString("|") }.getOrNull()} " +
        (s.view?.let { v -> alle(v).filterIsInstance<TextView>().joinToString { it.text } } ?: "")
}

fun AlertDialog.knopf(welcher: Int = AlertDialog.BUTTON_POSITIVE) { getButton(welcher).performClick(); warteBis { true } }

fun AlertDialog.eintrag(text: String) {
    val i = shadowOf(this).items.indexOfFirst { text in it.toString() }
    check(i >= 0) { "kein Eintrag $text in ${shadowOf(this).items.toList()}" }
    shadowOf(this).clickOnItem(i); warteBis { true }
}

fun AlertDialog.eingeben(text: String) {
    (alle(window!!.decorView).first { it is EditText } as EditText).setText(text); knopf()
}

/** Opens ☰ and picks the entry containing [eintrag]. */
fun MainActivity.menue(eintrag: String) {
    (leiste.getChildAt(0) as Button).performClick()
    dialog(eintrag).eintrag(eintrag)
}

/** Records every script the app evaluates in its WebViews, with its callback. */
@Implements(WebView::class)
class SeitenShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        skripte.add(script to callback)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val skripte = CopyOnWriteArrayList<Pair<String, ValueCallback<String>?>>()
    }
}
