/*
 * Checks outage mode end to end. A restarted register without a PIN is switched into outage. An
 * offline sale is then flagged as failed and reaches the server as an unsigned receipt. After
 * outage mode ends, a sale is refused until the PIN is entered, and the next rksv message produces
 * a collective receipt ahead of the queued normal order.
 */
package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.RksvCodec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AusfallTest {

    @After fun ende() = aufraeumen()

    @Test
    fun ausfallbetriebUndSammelbeleg() {
        val server = neuerServer()
        // Ending and restarting the register leaves it without the PIN, so the card cannot sign.
        eingerichteteKasse(server).beenden()
        // Nach dem Neustart fehlt der PIN; die Karte gilt als defekt.
        val a = kasseStarten(server.adresse)
        a.menue("Ausfallbetrieb (Karte defekt)")
        dialog("Ausfallbetrieb starten?").knopf()
        takt { a.statusZeile == "⚠ Ausfallbetrieb – Belege ohne Signatur" }

        a.seite(verkauf("v1", 500, "20" to 500))
        // failed=true marks a sale taken in outage mode; the following dialog names the reason.
        assertEquals(true, antwort("v1")["failed"])
        dialog("Signaturkarte ausgefallen (Der PIN der Signaturkarte wurde noch nicht eingegeben.)").knopf()
        warteBis { server.stand().getString("status") == "outage" }
        assertTrue(RksvCodec.istAusgefallen(server.belege().last().getString("jws")))
        takt { a.statusZeile.contains("|   ⚠ Signaturkarte ausgefallen seit ") }

        a.menue("Ausfallbetrieb beenden")
        a.seite(verkauf("v2", 500, "20" to 500))
        // With outage mode ended and still no PIN, a sale is refused outright.
        assertEquals(false, antwort("v2")["ok"])

        // Die Karte signiert wieder: vor dem nächsten Beleg entsteht der Sammelbeleg.
        a.leiste.getChildAt(1).performClick()
        pinEingeben()
        server.auftrag(JSONObject().put("normal", 800))
        a.seite("""{"type":"rksv"}""")
        // Sequence 4: start, the unsigned outage receipt (typed normal), the collective receipt,
        // then the 800 order.
        warteBis { server.stand().getInt("last_sequence") == 4 }
        assertEquals(listOf("start", "normal", "collective", "normal"), server.belege().map { it.getString("type") })
        assertEquals("active", server.stand().getString("status"))
        takt { a.statusZeile.startsWith("Die Signaturkarte arbeitet wieder. Der Sammelbeleg wurde erstellt.   |   ✔") }
    }
}
