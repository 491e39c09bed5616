/*
 * Drives the register's actions from the activity. Menu steps run as suspend functions on a
 * main-thread coroutine scope and read the shared Kassenstand snapshot held in stand. finanzOnline
 * shows the registration values for the signature card and the register. depExport asks the system
 * to create a zip document, and onActivityResult passes the chosen URI to depSchreiben.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.RksvCodec
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.resume
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MainActivity : Activity() {

    private lateinit var ablage: KassenAblage
    private lateinit var dlg: Dialoge

    /**
     * Each action copies this into a local before checking it, so a concurrent replacement cannot
     * change the value between the checks and its use. A null value means no state is known yet.
     */
    @Volatile private var stand: Kassenstand? = null

    private lateinit var web: WebView
    private val scope = MainScope()

    // ------------------------------ Steuerung ------------------------------
private suspend fun webToken(): String? = suspendCancellableCoroutine { c ->
        web.evaluateJavascript("localStorage.getItem('sf_pos_token')") { raw ->
            c.resume(raw?.takeIf { it != "null" }?.trim('"'))
        }
    }

private suspend fun finanzOnline() {
        val s = stand
        if (s == null || !s.gekoppelt || s.zertSerie.isNullOrEmpty()) {
            dlg.meldung("Die Signaturkarte ist noch nicht eingerichtet."); return
        }
        dlg.werteliste(
            "Registrierkasse in FinanzOnline melden",
            "FinanzOnline → Eingaben → Registrierkassen. Zuerst die Signaturerstellungseinheit, danach die Registrierkasse melden.",
            listOf(
                "1. Signaturerstellungseinheit" to null,
                "Art" to "Signaturkarte",
                "Vertrauensdiensteanbieter" to "A-Trust (AT1)",
                "Seriennummer des Zertifikats (hex)" to s.zertSerie,
                "2. Registrierkasse" to null,
                "Kassenidentifikationsnummer" to s.kassenId,
                "AES-Schlüssel" to s.aesSchluessel,
                "Prüfwert" to RksvCodec.pruefwert(s.aesSchluessel!!)
            ),
            "Den AES-Schlüssel vertraulich behandeln. Danach den Startbeleg mit der BMF Belegcheck-App prüfen."
        )
    }

private suspend fun depExport() {
        val s = stand
        // The "no receipts" message appears only when no archive exists and the state is missing,
        // uncoupled, or not started without a DEP file. A coupled, started register passes even
        // with no archives.
        if ((s == null || !s.gekoppelt || (!s.gestartet && !ablage.depDatei.exists())) &&
            ablage.archive().isEmpty()
        ) { dlg.meldung("Auf diesem Gerät sind noch keine Belege vorhanden."); return }
        val namen = "Lorroren-DEP-${LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm"))}.zip"
        // Request code 41 must match the check in onActivityResult, or the chosen file is never
        // written.
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, namen),
            41)
    }

@Deprecated("Activity-API")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        super.onActivityResult(req, res, data)
        // A cancelled picker returns no data, so nothing is written.
        val uri = data?.data ?: return
        if (req == 41 && res == RESULT_OK)
            scope.launch {
                depSchreiben(uri)
            }
    }

}
