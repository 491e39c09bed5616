/*
 * Takes a register out of service. A first attempt uses a different ID and produces no receipt.
 * With the server stopped, the PIN is requested and closing is refused. Once the server is back,
 * the close receipt becomes number 2. Setting up a new register moves the old one into the
 * archive, and the DEP export still contains both registers' files plus a readme.
 */
package de.lorroren.kasse.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AusserBetriebTest {
    private val server = neuerServer()

    @After fun ende() = aufraeumen()

    @Test
    fun schlussbelegNurOnlineDannNeueKasse() {
        // Neustart der Kasse: der PIN ist weg.
        eingerichteteKasse(server).beenden()
        val a = kasseStarten(server.adresse)
        warteBis { a.statusZeile.startsWith("⚠ PIN der Signaturkarte fehlt") }
        // Each attempt opens the menu item and types the ID into the confirmation dialog.
        fun schliessen(id: String) { a.menue("außer Betrieb nehmen"); dialog("Kassen-ID eingeben").eingeben(id) }
        // KASSE-2 is not this register's ID; the later receipt list shows that nothing was closed.
        schliessen("KASSE-2")
        // Ohne Verbindung kein Schlussbeleg; der fehlende PIN wird erfragt.
        server.stoppen()
        // With the server down, the missing PIN is asked for first, then the online-only refusal
        // appears.
        schliessen("KASSE-1")
        dialog("PIN der A-Trust").eingeben("123456")
        dialog("nur online außer Betrieb").knopf()
        server.starten()
        schliessen("KASSE-1")
        dialog("Der Schlussbeleg (Nr. 2) wurde erstellt").knopf()
        // Two receipts: start and close.
        assertEquals("2 Belege exportiert.", a.depAbholen().first)
        assertEquals(listOf("start", "close"), server.belege().map { it.getString("type") })
        assertEquals("closed", server.stand().getString("status"))
        warteBis { a.statusZeile.startsWith("Registrierkasse KASSE-1 außer Betrieb (Schlussbeleg Nr. 2)") }
        // Neue Kasse: die alte wandert ins Archiv und bleibt im DEP-Export.
        a.einrichten(server, neueKasse = true)
        // archive() lists directory names, so the old ID is the only entry.
        assertEquals(listOf("KASSE-1"), KassenAblage(app).archive().map { it.name })
        assertEquals(listOf("KASSE-2", "active"), listOf(server.kassenId, server.stand().getString("status")))
        a.menue("(DEP) exportieren")
        val (text, zip) = a.depAbholen()
        // Three receipts: the new register's start receipt plus the archived register's two.
        assertEquals("3 Belege exportiert.", text)
        assertEquals(setOf("DEP-KASSE-2.json", "DEP-KASSE-1.json", "LIESMICH.txt"), zip.keys)
        assertTrue(zip["LIESMICH.txt"]!!.contains("Registrierkasse KASSE-1 (außer Betrieb)\n  Datei: DEP-KASSE-1.json – 2 Belege"))
    }
}
