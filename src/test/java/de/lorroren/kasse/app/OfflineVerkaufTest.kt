/*
 * Checks sales sent by the page while offline. Before setup they are refused; after setup they are
 * signed and reach the server; invalid tax rates or sums, or a till still waiting for its PIN, are
 * refused. fehler sends one sale over the page bridge, asserts that the answer for that id is not
 * ok, and returns its error text.
 */
package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.RksvCodec
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Signaturkarten
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineVerkaufTest {

    @After fun ende() = aufraeumen()

    private fun fehler(a: MainActivity, id: String, summe: Long, vararg saetze: Pair<String, Long>): String {
        a.seite(verkauf(id, summe, *saetze))
        return antwort(id).run { assertEquals(false, get("ok")); getString("error") }
    }

    @Test
    fun offlineVerkaufSigniertOderLehntAb() {
        val server = neuerServer()
        Kartenlesegeraet.anstecken(Signaturkarten.A)
        var a = kasseStarten(server.adresse)
        assertEquals("Die Signaturkarte ist an dieser Kasse nicht eingerichtet – ohne Internet kann nicht kassiert werden.",
            fehler(a, "v0", 1200, "20" to 1200))
        // The first sale was refused because no card was set up yet, so setup happens only now.
        a.einrichten(server)

        // 12.00 at 20 % plus 5.50 at 10.0 gives the total of 17.50. It becomes number 2 because
        // the start receipt took number 1, and its offline number is "O-2".
        a.seite(verkauf("v1", 1750, "20" to 1200, "10.0" to 550))
        val ok = antwort("v1")
        assertEquals(listOf("antwort", true, 2, "O-2", "KASSE-1", false),
            listOf("type", "ok", "number", "offline_no", "register_id", "failed").map { ok[it] })
        // The signed receipt reaches the server on another thread, so the count is polled until it
        // reaches 2.
        warteBis { server.belege().size == 2 }
        val beleg = server.belege()[1]
        assertEquals(RksvCodec.qrCode(beleg.getString("jws")), ok["qr"])
        assertEquals("_R1-AT1_KASSE-1_2_", ok.getString("qr").substring(0, 18))
        // QR fields 5 to 9 hold the amounts per tax rate: 12,00 in the first, 5,50 in the second,
        // and zero in the others.
        assertEquals("12,00_5,50_0,00_0,00_0,00", ok.getString("qr").split('_').subList(5, 10).joinToString("_"))
        assertEquals(1750, beleg.getJSONObject("order").getInt("total_cents"))

        // 7 % is not one of the RKSV rates.
        assertEquals("Steuersatz 7 % ist in der RKSV nicht vorgesehen.", fehler(a, "v2", 700, "7" to 700))
        // A total of 10.00 that differs from the 12.00 in rates is refused, and so is a zero
        // total.
        assertEquals("Die Summe des Verkaufs ist ungültig.", fehler(a, "v3", 1000, "20" to 1200))
        assertEquals("Die Summe des Verkaufs ist ungültig.", fehler(a, "v4", 0, "20" to 0))
        a.beenden()
        // The restarted till has no PIN entered yet, so the sale is refused and the server's
        // sequence stays at 2.
        a = kasseStarten(server.adresse)
        assertEquals("Bitte zuerst den PIN der Signaturkarte eingeben (unten in der Statusleiste).",
            fehler(a, "v5", 1200, "20" to 1200))
        assertEquals(2, server.stand().getInt("last_sequence"))
    }
}
