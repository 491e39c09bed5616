/*
 * Drives the card setup through the ☰ menu as the owner would, then checks what the server and the
 * app hold afterwards. The einrichten extension answers the setup dialogs in one fixed order, and
 * eingerichteteKasse plugs in card A, starts the till and runs that setup. The three tests cover
 * three cases: a first setup that creates its start receipt, refusal when the card is not
 * activated or nobody is logged in, and the FinanzOnline data before and after setup.
 */
package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.RksvCodec
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Kassenserver
import de.lorroren.kasse.stubs.Signaturkarten
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Richtet die Kasse über ☰ ein wie der Inhaber: Token der Seite, Einrichten, PIN, Startbeleg, FinanzOnline. */
fun MainActivity.einrichten(server: Kassenserver, pin: String = "123456", neueKasse: Boolean = false) {
    // tokenGeben waits for any recorded script that reads the token, so token reads left over from
    // earlier would let it answer too early; clearing them makes it wait for the read of this
    // setup.
    SeitenShadow.skripte.clear()
    menue("Signaturkarte einrichten")
    // Each dialog call waits up to 15 s for a showing dialog with its text, so these calls must
    // follow the order in which the app shows its dialogs. The question about a new register is
    // answered only when neueKasse is true.
    if (neueKasse) dialog("NEUE Registrierkasse").knopf()
    tokenGeben(server.token)
    dialog("als Kasse mit Signaturkarte").knopf()
    dialog("PIN der A-Trust").eingeben(pin)
    dialog("Startbeleg erstellen?").knopf()
    dialog("Startbeleg wurde erstellt").knopf()
    dialog("Kassenidentifikationsnummer").knopf()
}

/** Karte A im Leser, die Kasse gegen [server] gestartet und eingerichtet. */
fun eingerichteteKasse(server: Kassenserver): MainActivity {
    Kartenlesegeraet.anstecken(Signaturkarten.A)
    return kasseStarten(server.adresse).also { it.einrichten(server) }
}

@RunWith(RobolectricTestRunner::class)
class EinrichtenTest {
    private val server = neuerServer()

    @After fun ende() = aufraeumen()

    @Test
    fun karteEinrichtenMitStartbeleg() {
        val a = eingerichteteKasse(server)
        val s = server.stand()
        // After one setup the server holds exactly one receipt, so the sequence is 1 and card A's
        // certificate serial is on record as active.
        assertEquals(listOf(1L, "1A2B3C4D5E6F", "active"),
            listOf(s.getLong("last_sequence"), s.getString("cert_serial"), s.getString("status")))
        assertEquals("start", server.belege().single().getString("type"))
        // The status line is filled after work on other threads, so it is polled rather than read
        // once.
        warteBis { a.statusZeile.startsWith("✔ Signaturkarte bereit · Kasse KASSE-1 · Beleg Nr. 1") }
        // Eine laufende Kasse wird nicht ein zweites Mal eingerichtet.
        a.menue("Signaturkarte einrichten")
        // A second setup attempt on a running register only shows the register and certificate
        // already in use.
        dialog("bereits eingerichtet (Kasse KASSE-1, Zertifikat 1A2B3C4D5E6F)").knopf()
        // Still one receipt, which shows that the refused attempt created no second start receipt.
        assertEquals(1, server.belege().size)
    }

    @Test
    fun einrichtenVerweigertOhneAktivierungUndAnmeldung() {
        // Card NULL is refused as not activated before the page's token is ever read.
        val leser = Kartenlesegeraet.anstecken(Signaturkarten.NULL)
        val a = kasseStarten(server.adresse)
        a.menue("Signaturkarte einrichten")
        dialog("noch nicht aktiviert").knopf()
        leser.karte = Signaturkarten.A
        a.menue("Signaturkarte einrichten")
        // A null token, meaning the page has none stored, makes the app ask for an owner or branch
        // login instead of registering.
        tokenGeben(null)
        dialog("als Inhaber oder Filialleitung anmelden").knopf()
        // Neither the server nor the local state file got a register from the two refused
        // attempts.
        assertNull(server.kassenId)
        assertNull(KassenAblage(app).laden())
    }

    @Test
    fun datenFuerFinanzOnline() {
        Kartenlesegeraet.anstecken(Signaturkarten.A)
        val a = kasseStarten(server.adresse)
        a.menue("Daten für FinanzOnline")
        // Before setup this entry only reports that setup has not been done.
        dialog("noch nicht eingerichtet").knopf()
        a.einrichten(server)
        a.menue("Daten für FinanzOnline")
        val text = inhalt(dialog("Kassenidentifikationsnummer"))
        val aes = server.stand().getString("aes_key")
        // The AES key is read from the server, and its check value is computed with
        // RksvCodec.pruefwert so the dialog must match both.
        for (zeile in listOf("Seriennummer des Zertifikats (hex):\n  1A2B3C4D5E6F", "Kassenidentifikationsnummer:\n  KASSE-1",
            "AES-Schlüssel:\n  $aes", "Prüfwert:\n  ${RksvCodec.pruefwert(aes)}")) assertTrue(text, zeile in text)
    }
}
