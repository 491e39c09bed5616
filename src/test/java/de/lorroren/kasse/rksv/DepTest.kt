/*
 * Checks that Dep groups receipts by runs of certificate serial and reads them back, and that
 * Signaturdienst maps job amounts to five cent fields.
 */
package de.lorroren.kasse.rksv

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** DEP-Export nach Zertifikatserie und die Beträge der Server-Aufträge. */
class DepTest {

    private fun jws(serie: String) = RksvCodec.jws(RksvCodec.payload("K1", "1", LocalDateTime.of(2024, 1, 1, 0, 0),
        LongArray(5), "Zmbl", serie, "dmVy"), ByteArray(64))

    @Test
    fun gruppenJeZertifikat() {
        val belege = listOf(jws("A1"), jws("a1"), jws("B2"), jws("A1"))
        assertEquals("", Dep.serie("x." + RksvCodec.b64Url("_R1-AT1_K1".toByteArray()) + ".y"))
        // A1 and a1 share one group, B2's lookup gives null and an empty certificate, and the
        // later A1 opens a third group, so groups follow runs rather than distinct serials.
        val dep = Dep.erstellen(belege) { if (it == "A1") "ZERT-A" else null }
        val gruppen = dep.getJSONArray("Belege-Gruppe")
        assertEquals(listOf("ZERT-A", "", "ZERT-A"),
            (0 until gruppen.length()).map { gruppen.getJSONObject(it).getString("Signaturzertifikat") })
        assertEquals(belege, Dep.belege(dep))
        assertEquals(listOf("A1", "B2", "A1"), Dep.karten(dep))
    }

    @Test
    fun auftragsbetraege() {
        for (a in listOf(null, JSONObject.NULL, JSONArray("[1,2]"), "12,00"))
            assertArrayEquals(LongArray(5), Signaturdienst.betraege(a))
        // The order is normal, reduced1, reduced2, an unset fourth field, then special; a null
        // value counts as 0 and the unknown key x is ignored.
        assertArrayEquals(longArrayOf(1200, 0, -300, 0, 7), Signaturdienst.betraege(
            JSONObject("""{"normal":1200,"reduced1":null,"reduced2":-300,"special":7,"x":5}""")))
    }
}
