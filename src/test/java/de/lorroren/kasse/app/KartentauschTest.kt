/*
 * Checks swapping the signature card after card A fails. The swap to card B is refused while the
 * server is down, succeeds once it runs again, and is refused for the current card, an already
 * replaced card and a card that is not activated. The sale made offline without a card becomes the
 * second receipt, marked as a failed security device, and the swap adds a collective receipt
 * signed by card B.
 */
package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.Dep
import de.lorroren.kasse.rksv.RksvCodec
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Kassenserver
import de.lorroren.kasse.stubs.Signaturkarten
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KartentauschTest {
    private val server = neuerServer()

    @After fun ende() = aufraeumen()

    @Test
    fun karteNachAusfallTauschenNurOnline() {
        val leser = Kartenlesegeraet.anstecken(Signaturkarten.A)
        val a = kasseStarten(server.adresse).apply { einrichten(server) }
        // Offline und ohne Karte: der Verkauf wird „Sicherheitseinrichtung ausgefallen“ und wartet auf den Upload.
        server.stoppen(); leser.karte = null
        // A 12.00 sale at 20 % sent by the page while both the server and the card are gone.
        a.seite("""{"type":"offline-sale","id":"v1","order":{"total_cents":1200,"tax_breakdown":{"20":{"gross":1200}}}}""")
        dialog("Signaturkarte ausgefallen").knopf()
        leser.karte = Signaturkarten.B
        // The local helper opens the swap through the menu and confirms the dialog naming card B's
        // serial.
        fun tauschen() { a.menue("Signaturkarte tauschen"); dialog("Neue Karte:  5F00BA55").knopf() }
        tauschen()
        // The first PIN is rejected with 2 attempts left, and the second is accepted. The swap
        // still stops because the server is stopped, so the stored serial stays card A's.
        dialog("NEUEN Signaturkarte (5F00BA55)").eingeben("0000")
        dialog("noch 2 Versuch").eingeben("2468")
        dialog("nur online getauscht werden").knopf()
        assertEquals("1A2B3C4D5E6F", KassenAblage(app).laden()!!.zertSerie)
        server.starten()
        tauschen()
        dialog("NEUEN Signaturkarte (5F00BA55)").eingeben("2468")
        dialog("(5F00BA55) signiert ab jetzt für die Registrierkasse KASSE-1").knopf()
        assertTrue(inhalt(dialog("Kassenidentifikationsnummer")).contains("(hex):\n  5F00BA55"))
        val b = server.belege()
        // The receipt order is start, then the sale marked failed, then the collective receipt of
        // the swap.
        assertEquals(listOf("start", "normal", "collective"), b.map { it.getString("type") })
        assertTrue(RksvCodec.istAusgefallen(b[1].getString("jws")))
        assertEquals("5F00BA55", Dep.serie(b[2].getString("jws")))
        assertEquals(listOf("5F00BA55", "active"), listOf(server.stand().getString("cert_serial"), server.stand().getString("status")))
        // Abgelehnt: dieselbe Karte, eine schon ersetzte, eine nicht aktivierte.
        for ((karte, text) in listOf(Signaturkarten.B to "noch die bisherige Karte (5F00BA55)",
            Signaturkarten.A to "(1A2B3C4D5E6F) wurde an dieser Kasse bereits ersetzt", Signaturkarten.NULL to "noch nicht aktiviert")) {
            leser.karte = karte
            a.menue("Signaturkarte tauschen")
            dialog(text).knopf()
        }
        // The three refused swaps added no receipts.
        assertEquals(3, server.belege().size)
    }
}
