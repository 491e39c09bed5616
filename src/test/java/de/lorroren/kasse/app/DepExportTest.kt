/*
 * Tests the DEP export in three situations: before any receipt, through the server after setup,
 * and with the server stopped, when the export comes from the device's own DEP file and includes
 * the offline sale the server lacks. depAbholen stands in for the file picker. It waits for the
 * ACTION_CREATE_DOCUMENT request, registers an in-memory output stream for a content URI and
 * returns that URI as the result. It then confirms the result dialog and unzips what was written.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import de.lorroren.kasse.rksv.Dep
import de.lorroren.kasse.stubs.Kartenlesegeraet
import de.lorroren.kasse.stubs.Kassenserver
import de.lorroren.kasse.stubs.Signaturkarten
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Beantwortet die Dateiauswahl des DEP-Exports mit einem Dokument (content://, Ausgabestrom bei Robolectric hinterlegt); liefert Meldung und ZIP-Einträge. */
fun MainActivity.depAbholen(): Pair<String, Map<String, String>> {
    // The export runs asynchronously, so the picker request may appear later.
    warteBis { shadowOf(this).peekNextStartedActivityForResult() != null }
    val anfrage = shadowOf(this).nextStartedActivityForResult.intent
    assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "application/zip"), listOf(anfrage.action, anfrage.type))
    val ziel = Uri.parse("content://dokumente/dep.zip")
    // Registered before receiveResult so that bytes written to ziel land in datei.
    val datei = ByteArrayOutputStream().also { shadowOf(contentResolver).registerOutputStream(ziel, it) }
    shadowOf(this).receiveResult(anfrage, Activity.RESULT_OK, Intent().setData(ziel))
    val d = dialog("exportiert.")
    val text = shadowOf(d).message.toString()
    d.knopf()
    val zip = ZipInputStream(datei.toByteArray().inputStream())
    // The sequence ends when nextEntry returns null; readBytes reads only the current entry, so
    // each name maps to its own text.
    return text to generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().toString(Charsets.UTF_8) }
}

@RunWith(RobolectricTestRunner::class)
class DepExportTest {
    private val server = neuerServer()

    @After fun ende() = aufraeumen()

    @Test
    fun depVomServerUndOhneVerbindungVomGeraet() {
        // Card A is attached before start; its certificate is later expected as
        // Signaturzertifikat.
        Kartenlesegeraet.anstecken(Signaturkarten.A)
        val a = kasseStarten(server.adresse)
        a.menue("(DEP) exportieren")
        dialog("noch keine Belege").knopf()
        a.einrichten(server)
        a.menue("(DEP) exportieren")
        val (text, zip) = a.depAbholen()
        // One receipt: the start receipt from setup.
        assertEquals("1 Belege exportiert.", text)
        val gruppe = JSONObject(zip["DEP-KASSE-1.json"]!!).getJSONArray("Belege-Gruppe").getJSONObject(0)
        assertEquals(Base64.getEncoder().encodeToString(Signaturkarten.A.zertifikat), gruppe.getString("Signaturzertifikat"))
        // The exported receipts must equal the server's JWS list, in order.
        assertEquals(server.belege().map { it.getString("jws") }, Dep.belege(JSONObject(zip["DEP-KASSE-1.json"]!!)))
        assertTrue(zip["LIESMICH.txt"], zip["LIESMICH.txt"]!!.contains("DEP-KASSE-1.json – 1 Belege"))
        // Ohne Server: das DEP dieses Geräts, mit dem Beleg, den der Server noch nicht hat.
        server.stoppen()
        // 12.00 gross at 20 %, sent while offline, so only the device holds this receipt.
        a.seite("""{"type":"offline-sale","id":"v1","order":{"total_cents":1200,"tax_breakdown":{"20":{"gross":1200}}}}""")
        warteBis { seitenAntworten().any { it.optBoolean("ok") } }
        a.menue("(DEP) exportieren")
        val (text2, zip2) = a.depAbholen()
        // Two receipts, start plus the offline sale; the message also says only this device's
        // receipts are included.
        assertTrue(text2, text2.startsWith("2 Belege exportiert.") && "nur die Belege dieses Geräts" in text2)
        // Equals depZeilen, the non-blank lines of the device's dep.txt.
        assertEquals(KassenAblage(app).depZeilen(), Dep.belege(JSONObject(zip2["DEP-KASSE-1.json"]!!)))
        assertTrue(zip2["LIESMICH.txt"]!!.contains("Quelle: dieses Gerät"))
    }
}
