/*
 * Tests the JavaScript bridge between the WebView page and the register. A page from another
 * origin gets neither the injected script nor replies. The server's /pos page gets both. Malformed
 * JSON is ignored. An rksv message makes the offline check run at once instead of waiting for the
 * regular poll.
 */
package de.lorroren.kasse.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrueckeTest {

    @After fun ende() = aufraeumen()

    @Test
    fun halloUndRksvUeberDieBruecke() {
        val server = neuerServer()
        val a = eingerichteteKasse(server)
        server.stoppen()
        warteBis { a.onlineAnzeige == "● offline" }

        // Eine fremde Seite bekommt weder die Brücke noch Antworten.
        shadowOf(a.webView).performSuccessfulPageLoadClientCallbacks()
        // assertSame on the same object shows that no further script was evaluated for the foreign
        // page.
        val vorher = a.letztesSkript
        a.webView.loadUrl("http://127.0.0.2:1/pos")
        a.seite("""{"type":"hallo"}""")
        assertSame(vorher, a.letztesSkript)

        a.webView.loadUrl("${server.adresse}/pos")
        // Loading the server page injects the receiver function and the chrome.webview shim.
        warteBis { a.letztesSkript.run { contains("window.__sfEmpfang = function (json)") && contains("window.chrome.webview = {") } }
        a.seite("""{"type":"hallo"}""")
        assertTrue(a.letztesSkript.startsWith("window.__sfEmpfang && window.__sfEmpfang("))
        assertEquals("kasse-status", a.letzteNachricht["type"])
        val antwort = a.letztesSkript
        // "{hallo" is not valid JSON, so no reply is evaluated.
        a.seite("{hallo")
        assertSame(antwort, a.letztesSkript)

        // Offline fragt der Dienst nur alle 15 s nach; `rksv` weckt ihn sofort.
        server.starten()
        val geweckt = System.currentTimeMillis()
        a.seite("""{"type":"rksv"}""")
        warteBis { a.onlineAnzeige == "● online" }
        // Under 10 s proves the wake-up, since the offline poll runs only every 15 s.
        assertTrue(System.currentTimeMillis() - geweckt < 10_000)
    }
}
