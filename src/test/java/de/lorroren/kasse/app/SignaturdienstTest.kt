/*
 * Checks the signing service in two runs. In the first, the till signs an order the server
 * created, then signs a sale while the server is stopped and uploads it once the server is back.
 * It also notices when the server ends the coupling, and the status text and colour follow each
 * step. The second run alters a queued offline order so it no longer fits its receipt, then checks
 * that the receipt goes up without the order, that the mismatch is logged and that the queue ends
 * empty.
 */
package de.lorroren.kasse.app

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignaturdienstTest {

    @After fun ende() = aufraeumen()

    @Test
    fun dienstSigniertAuftraegeLaedtHochUndMerktAufhebung() {
        val server = neuerServer()
        val a = eingerichteteKasse(server)
        // Ein online auf der Seite kassierter Verkauf wird am Server zum Auftrag.
        val auftrag = server.auftrag(JSONObject().put("normal", 1200).put("reduced1", 550))
        // An "rksv" message from the page makes the till fetch and sign the open orders.
        a.seite("""{"type":"rksv"}""")
        warteBis { server.offeneAuftraege().isEmpty() }
        assertEquals(auftrag, server.belege().last().getLong("receipt_id"))
        assertEquals(listOf(2, 1750), server.stand().run { listOf(getInt("last_sequence"), getInt("turnover_cents")) })
        assertEquals("● online", a.onlineAnzeige)

        // Erst wenn die Kasse die Antwort hat, sonst schneidet das Stoppen sie ab.
        takt { a.statusZeile.endsWith("Beleg Nr. 2") }
        server.stoppen()
        warteBis { a.onlineAnzeige == "● offline" }
        a.seite(verkauf("v1", 300, "20" to 300))
        // The offline sale is receipt 3 and waits on the device, which the orange colour marks.
        takt { a.statusZeile.endsWith("Beleg Nr. 3 · ⚠ 1 Beleg(e) nur auf diesem Gerät – warten auf Upload") }
        assertEquals(ORANGE, a.statusFarbe)
        server.starten()
        a.seite("""{"type":"rksv"}""")
        // Another "rksv" message after the restart lets the till reach the server, and the waiting
        // receipt raises the sequence to 3.
        warteBis { a.onlineAnzeige == "● online" && server.stand().getInt("last_sequence") == 3 }
        takt { a.statusZeile.endsWith("Beleg Nr. 3") }
        assertEquals(GRUEN, a.statusFarbe)

        // Once the coupling is ended on the server, the till goes offline and shows red with a
        // request to set up again.
        server.kopplungAufheben()
        takt { a.onlineAnzeige == "● offline" }
        assertTrue(a.statusZeile.endsWith(" · Die Kopplung mit Lorroren wurde aufgehoben. Bitte die Signaturkarte neu einrichten."))
        assertEquals(ROT, a.statusFarbe)
    }

    @Test
    fun abgelehnteBestellungWirdAbgetrenntUndProtokolliert() {
        val server = neuerServer()
        val a = eingerichteteKasse(server)
        server.stoppen()
        a.seite(verkauf("v1", 1200, "20" to 1200))
        antwort("v1")
        a.beenden()
        // Die Bestellung in der Warteschlange passt nicht mehr zum Beleg.
        val ablage = KassenAblage(app)
        // Replacing 1200 with 1000 in the stored order makes the order total 10,00 while the
        // signed receipt says 12,00.
        ablage.speichern(ablage.laden()!!.apply { offen.single().run { auftrag = auftrag!!.replace("1200", "1000") } })

        server.starten()
        val b = kasseStarten(server.adresse)
        warteBis { server.stand().getInt("last_sequence") == 2 }
        // The receipt is uploaded without its mismatched order.
        assertFalse(server.belege().last().has("order"))
        assertTrue(ablage.fehlerDatei.readText().contains(
            "Beleg 2: Offline-Verkauf: Bestellsumme 10,00 passt nicht zum Beleg Nr. 2 (12,00).\n"))
        takt { b.statusZeile.startsWith("Offline-Verkauf zu Beleg Nr. 2 wurde vom Server abgelehnt") }
        assertTrue(ablage.laden()!!.offen.isEmpty())
    }
}
