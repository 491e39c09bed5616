/*
 * Exercises PIN entry, card checks and the About dialog with the reader and cards from the stubs
 * package. standAnlegen saves the state of a running register bound to card k, so a fresh till
 * starts waiting for that card's PIN. status moves the main looper's clock forward one second per
 * round, because the status line only changes as looper time passes. pinTippen opens the PIN
 * dialog by tapping the status line rather than through the menu.
 */
package de.lorroren.kasse.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import de.lorroren.kasse.rksv.B64
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Signaturkarten
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** PIN-Eingabe, Kartenprüfung und Über mit dem Kartenleser-Stand-in. */
@RunWith(RobolectricTestRunner::class)
class KarteJobTest {

    @After fun ende() = aufraeumen()

    /** Eine laufende Registrierkasse mit der Karte [k]. */
    private fun standAnlegen(k: Signaturkarten.Karte) = KassenAblage(app).speichern(Kassenstand().apply {
        server = "http://127.0.0.1:9"; geheimnis = "g"; kassenId = "K1"; aesSchluessel = B64.encode(ByteArray(32))
        // Serial and certificate are taken from card k so that the stored state matches the card
        // in the reader.
        zertSerie = k.serie; zertifikat = B64.encode(k.zertifikat); nummer = 1
        letzterJws = "a.b.c"; letzteZeit = "2025-01-01T00:00:00"
    })

    /** Lässt die Zeit der Statusleiste laufen, bis sie [text] zeigt. */
    private fun MainActivity.status(text: String) = warteBis {
        // idleFor moves virtual time forward by one second per round, while warteBis sleeps in
        // real time for the worker threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); text in statusZeile
    }

    private fun pinTippen(k: MainActivity, pin: String) {
        k.leiste.getChildAt(1).performClick()
        dialog("Bitte den PIN").eingeben(pin)
    }

    @Test
    fun pinEingeben() {
        val a = Signaturkarten.A
        Kartenlesegeraet.anstecken(a)
        standAnlegen(a)
        val k = kasseStarten()
        k.status("PIN der Signaturkarte fehlt")
        // falscher PIN: erneut gefragt, mit den Restversuchen
        k.menue("PIN der Signaturkarte eingeben")
        dialog("Bitte den PIN").eingeben("000000")
        // A wrong PIN brings the question back with 2 attempts left; the negative button gives up.
        dialog("noch 2 Versuch(e)").knopf(AlertDialog.BUTTON_NEGATIVE)
        // gesperrte Karte: Meldung, keine weitere Frage
        a.restVersuche = 0
        pinTippen(k, a.pin)
        dialog("gesperrt").knopf()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // entsperrt, richtiger PIN über die Statuszeile
        a.restVersuche = 1
        pinTippen(k, a.pin)
        k.status("✔ Signaturkarte bereit · Kasse K1")
        assertEquals(3, a.restVersuche)
    }

    @Test
    fun karteZiehenUndLeserAbziehen() {
        val a = Signaturkarten.A
        val leser = Kartenlesegeraet.anstecken(a)
        standAnlegen(a)
        val k = kasseStarten()
        pinTippen(k, a.pin)
        k.status("Signaturkarte bereit")
        // Sending this USB permission broadcast to the app makes the till check the reader and
        // card again.
        val erlaubnis = Intent("de.lorroren.kasse.USB_ERLAUBNIS").setPackage(app.packageName)
        // zwei Prüfungen (Broadcast oder Wartungsrunde): erst entfernt, dann beim Neuverbinden keine Karte
        leser.karte = null
        app.sendBroadcast(erlaubnis)
        app.sendBroadcast(erlaubnis)
        // The message names the reader, so the reader is still found while the card is missing.
        k.status("⚠ Keine Karte im Leser „Muster CCID-Kartenleser“.")
        leser.karte = a
        app.sendBroadcast(erlaubnis)
        k.status("✔ Signaturkarte bereit")
        // Unplugging the whole reader gives the no-reader message instead of the no-card message.
        leser.abziehen()
        app.sendBroadcast(erlaubnis)
        k.status("⚠ Kein Kartenleser angeschlossen.")
    }

    @Test
    fun ohneLeserUndUeber() {
        val ohne = kasseStarten()
        ohne.menue("Signaturkarte einrichten")
        // Without a reader, setup fails at once with the no-reader reason.
        dialog("Einrichtung fehlgeschlagen: Kein Kartenleser angeschlossen.").knopf()
        ohne.menue("Über")
        dialog("Kartenleser: keiner angeschlossen").knopf()
        // The state is saved while no reader is present, so PIN entry on the next till fails with
        // the no-reader message.
        standAnlegen(Signaturkarten.A)
        val k = kasseStarten()
        k.menue("PIN der Signaturkarte eingeben")
        dialog("Bitte den PIN").eingeben("123456")
        dialog("Kein Kartenleser angeschlossen.").knopf(AlertDialog.BUTTON_NEGATIVE)
        // anstecken without a card attaches only the reader, and About then names it.
        Kartenlesegeraet.anstecken()
        k.menue("Über")
        dialog("Kartenleser: Muster CCID-Kartenleser").knopf()
    }
}
