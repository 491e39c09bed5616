/*
 * Walks the status bar and the kasse-status message to the page through the states of a register:
 * setup unfinished, closed down, failed card with a waiting receipt, PIN missing after an update,
 * ready, and reader removed. Each state is saved with standAblegen before a fresh start, and every
 * till is ended before the next one starts. letzteNachricht holds the last status message sent to
 * the page.
 */
package de.lorroren.kasse.app

import android.graphics.Color
import de.lorroren.kasse.rksv.OffenerBeleg
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Signaturkarten
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusTest {

    @After fun ende() = aufraeumen()

    @Test
    fun statusleisteUndSeitenstatusJeZustand() {
        val leser = Kartenlesegeraet.anstecken(Signaturkarten.A)
        val offline = "http://127.0.0.1:9"
        standAblegen { }
        var a = kasseStarten(offline)
        assertTrue(a.statusZeile.startsWith("Signaturkarte: Einrichtung nicht abgeschlossen"))
        assertEquals(ORANGE, a.statusFarbe)
        warteBis { a.onlineAnzeige == "● offline" }
        // Offline, no waiting receipts, no ready card and no failure.
        assertEquals("""{"type":"kasse-status","online":false,"offen":0,"karte":false,"ausfall":false}""", a.letzteNachricht.toString())
        a.beenden()

        standAblegen { gestartet(); geschlossen = true; nummer = 9 }
        a = kasseStarten(offline)
        // A closed register shows its final receipt number in dark grey.
        assertTrue(a.statusZeile.startsWith("Registrierkasse K1 außer Betrieb (Schlussbeleg Nr. 9)"))
        assertEquals(Color.DKGRAY, a.statusFarbe)
        a.beenden()

        // Ausfall mit wartendem Beleg: der Zusatz macht Rot nicht zu Orange.
        standAblegen { gestartet(); ausfallSeit = "2026-01-02T03:00:00"; offen += OffenerBeleg("u", null, "normal", "a.b.c", 3) }
        a = kasseStarten(offline)
        assertEquals("⚠ Signaturkarte ausgefallen seit 2026-01-02 03:00:00 – Belege „Sicherheitseinrichtung ausgefallen“" +
            " · ⚠ 1 Beleg(e) nur auf diesem Gerät – warten auf Upload", a.statusZeile)
        assertEquals(ROT, a.statusFarbe)
        assertTrue(a.letzteNachricht.run { getInt("offen") == 1 && getBoolean("ausfall") })
        a.beenden()

        // Der Hinweis nach einem Update steht 15 s vor dem Zustand.
        standAblegen { gestartet() }
        Einstellungen(app).letzteVersion = "0.9"
        val beginn = System.currentTimeMillis()
        a = kasseStarten(offline)
        // The update note comes first, joined to the state text by the separator.
        assertTrue(a.statusZeile.startsWith("Die Kasse wurde auf Version ${Updater.version} aktualisiert.   |   " +
            "⚠ PIN der Signaturkarte fehlt – hier tippen"))
        assertEquals(ROT, a.statusFarbe)
        a.leiste.getChildAt(1).performClick()
        pinEingeben()
        // Once the PIN is entered the note is still shown, so only the end of the line is checked.
        takt { a.statusZeile.endsWith("✔ Signaturkarte bereit · Kasse K1 · Beleg Nr. 3") }
        assertEquals(GRUEN, a.statusFarbe)
        assertTrue(a.letzteNachricht.getBoolean("karte"))

        leser.abziehen()
        takt { a.statusZeile.endsWith("⚠ Der Kartenleser wurde getrennt.") }
        assertEquals(ROT, a.statusFarbe)
        assertFalse(a.letzteNachricht.getBoolean("karte"))
        // The limit of 20 s gives room for the note to drop, and the elapsed-time check shows it
        // did not drop before 15 s.
        takt(20_000) { !a.statusZeile.contains("aktualisiert") }
        assertTrue(System.currentTimeMillis() - beginn >= 15_000)
    }
}
