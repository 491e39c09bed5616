/*
 * Covers the maintenance round of the running app and the month-receipt rule of Belegkette. The
 * first test plugs in stub card A, saves a started state and starts the app with no server
 * reachable. It then waits for the dated backup, enters the PIN and pulls the card. The second
 * test calls monatsbelegFaellig directly, with a Signierer that returns 64 zero bytes.
 */
package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.B64
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.Signierer
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Signaturkarten
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WartungTest {

    @After fun ende() = aufraeumen()

    @Test
    fun wartungSichertUndPrueftDieKarte() {
        val leser = Kartenlesegeraet.anstecken(Signaturkarten.A)
        standAblegen { gestartet() }
        // Nothing listens on port 9 on localhost, so every server call fails and the app runs
        // offline.
        val a = kasseStarten("http://127.0.0.1:9")
        // The backup sits in a folder named after today's date and must match the live stand.json
        // as text.
        val sicherung = File(app.filesDir, "sicherung/${LocalDate.now()}/stand.json")
        warteBis { sicherung.isFile && sicherung.readText() == File(app.filesDir, "stand.json").readText() }
        a.leiste.getChildAt(1).performClick()
        pinEingeben()
        takt { a.statusZeile.startsWith("✔") }
        // Die Karte wird gezogen; erst die Wartungsrunde bemerkt es.
        leser.karte = null
        // takt gets a larger argument here than for the PIN step, because the removal only shows
        // once the maintenance round runs.
        takt(40_000) { a.statusZeile == "⚠ Die Signaturkarte wurde entfernt." }
    }

    @Test
    fun monatsbelegNurAmLetztenTagDesMonats() {
        val s = Kassenstand().apply { kassenId = "K1"; aesSchluessel = B64.encode(ByteArray(32)); gestartet() }
        // The last receipt is set in February 2026, a month of 28 days.
        s.letzteZeit = "2026-02-10T12:00:00"
        val kette = Belegkette(s, KassenAblage(app))
        fun um(zeit: String) = kette.monatsbelegFaellig(Signierer { ByteArray(64) }, LocalDateTime.parse(zeit))?.art
        // On the 27th nothing is due. On the 28th, the month's last day, a "month" receipt is
        // created and s.monatsbeleg records the month.
        assertNull(um("2026-02-27T23:55:00"))
        assertEquals("month", um("2026-02-28T23:50:00"))
        assertEquals("2026-02", s.monatsbeleg)
    }
}
