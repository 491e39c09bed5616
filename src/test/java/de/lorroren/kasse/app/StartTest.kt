/*
 * Checks the till's start and shutdown, the one-time note after a version change, that the stored
 * state survives a save and reload, and how an unreadable state file is handled.
 */
package de.lorroren.kasse.app

import android.hardware.usb.UsbManager
import android.view.KeyEvent
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.OffenerBeleg
import java.io.File
import java.util.concurrent.ScheduledExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After fun ende() = aufraeumen()

    @Test
    fun kasseStartetMitSeiteUndLeiste() {
        // With a trailing slash in the address, the page URL still gets a single slash before
        // "pos".
        val a = kasseStarten("http://127.0.0.1:9/")
        assertEquals("http://127.0.0.1:9/pos", shadowOf(a.webView).lastLoadedUrl)
        assertEquals("☰  Kasse", (a.leiste.getChildAt(0) as android.widget.Button).text.toString())
        assertTrue(a.statusZeile, a.statusZeile.startsWith("Signaturkarte: nicht eingerichtet"))
        // The online label stays empty while no register is set up.
        assertEquals("", a.onlineAnzeige)
        // The back key is consumed, so the till does not close.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(a.isFinishing)
        // The current version is recorded at start, which is why the update note shows only once.
        assertEquals(Updater.version, Einstellungen(app).letzteVersion)
        // Beim Beenden: USB-Empfänger abgemeldet, Wartung angehalten
        a.beenden()
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED) })
        assertTrue(ReflectionHelpers.getField<ScheduledExecutorService>(a, "wartung").isShutdown)
    }

    @Test
    fun updateHinweisNurEinmalNachVersionswechsel() {
        Einstellungen(app).letzteVersion = "0.9"
        // The first start after version 0.9 shows the note; the second start already finds the new
        // version recorded.
        assertTrue(kasseStarten().statusZeile.contains("auf Version ${Updater.version} aktualisiert"))
        assertFalse(kasseStarten().statusZeile.contains("aktualisiert"))
    }

    @Test
    fun standUndOffeneBelegeUeberlebenNeustart() {
        val s = Kassenstand().apply {
            server = "http://127.0.0.1:9"; geheimnis = "g"; kassenId = "K1"; aesSchluessel = "AAAA"
            geraetename = "Gerät"; zertSerie = "1A"; zertifikat = "MIIB"; zertifikate["0F"] = "MIIA"
            nummer = 7; umsatz = 1234; letzterJws = "a.b.c"; letzteZeit = "2026-01-02T03:04:05"
            ausfallSeit = "2026-01-02T03:00:00"; monatsbeleg = "2025-12"
            offen += OffenerBeleg("u1", 42L, "normal", "x.y.z", 7, "{\"total_cents\":5}")
        }
        KassenAblage(app).speichern(s)
        val t = KassenAblage(app).laden()!!
        // Comparing the JSON of both states covers every field set above, including the extra
        // certificate map and the open receipt.
        assertEquals(s.json(), t.json())
        val b = t.offen.single()
        assertEquals(listOf("normal", "x.y.z", "{\"total_cents\":5}", 42L), listOf(b.art, b.jws, b.auftrag, b.auftragId))
    }

    @Test
    fun unlesbarerStandWirdGemeldetUndSigniertNicht() {
        // Writing invalid JSON makes the stored state unreadable.
        File(app.filesDir, "stand.json").writeText("{kaputt")
        val a = kasseStarten()
        dialog("konnte nicht gelesen werden").knopf()
        // After the message the till behaves as if not set up: no online label and a not-set-up
        // status.
        assertEquals("", a.onlineAnzeige)
        assertTrue(a.statusZeile.startsWith("Signaturkarte: nicht eingerichtet"))
    }
}
