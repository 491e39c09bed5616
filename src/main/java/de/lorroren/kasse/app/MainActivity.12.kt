/*
 * Android activity code that checks for and installs app updates and releases resources when the
 * activity closes. The update check calls `updater.suchen` on the IO dispatcher. If it finds a
 * ready version, it announces it, and when the user asked for the check it goes straight to
 * installing. Installing first asks the user to confirm, counting receipts that are still open in
 * the shared `stand`. It then makes sure installing is allowed and runs the installer inside a
 * wait dialog.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.webkit.WebView
import de.lorroren.kasse.rksv.Kassenstand
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var einst: Einstellungen
    private lateinit var dlg: Dialoge
    private lateinit var ablage: KassenAblage
    private lateinit var updater: Updater
    private val scope = MainScope()
    private val wartung = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var stand: Kassenstand? = null

    // ─── Update prüfen ───────────────────────────────────────

    private suspend fun updateSuchen(meldung: Boolean) {
        // `meldung` true means the user started the check. Only then are the up-to-date message
        // and failures shown in a dialog; otherwise failures go only to the log.
        try {
            val version = withContext(Dispatchers.IO) { updater.suchen(einst.server) }
            if (version != null) {
                melden("Update $version ist bereit – ☰ → „Update $version jetzt installieren“.", false)
                if (meldung) updateInstallieren()
            } else if (meldung) {
                dlg.meldung("Sie verwenden die aktuelle Version (${Updater.Companion.version}).")
            }
        } catch (e: Exception) {
            ablage.protokoll("Update-Suche: ${e.message}")
            if (meldung) dlg.meldung("Nach Updates suchen fehlgeschlagen: ${e.message}")
        }
    }

    private suspend fun updateInstallieren() {
        // Returns without asking anything when no version is ready to install.
        val version = updater.bereitVersion ?: return
        // For example, with 3 open receipts the warning says "3 Beleg(e) warten noch auf den
        // Upload" and is appended to the question.
        val offen = stand?.offen?.size ?: 0
        val hinweis = if (updater.hinweise.isNotBlank()) "\n\nNeu: ${updater.hinweise}" else ""
        val warnung = (if (offen > 0)
            "\n\n$offen Beleg(e) warten noch auf den Upload – sie bleiben gespeichert und werden danach übertragen." else "")
        if (!dlg.frage(
                "Update $version installieren?$hinweis\n\nDie Kasse wird dabei kurz beendet. " +
                "Danach muss der PIN der Signaturkarte erneut eingegeben werden.$warnung",
                "Jetzt installieren")
        ) return

        // Ohne Erlaubnis zum Installieren unbekannter Apps zuerst in den
        // passenden Einstellungs-Dialog führen.
        if (!updater.darfInstallieren()) {
            dlg.meldung("Bitte im nächsten Fenster „Beispiel POS“ das Installieren von " +
                "Updates erlauben und danach erneut „Update installieren“ wählen.")
            updater.erlaubnisOeffnen(this)
            // Returns after opening the settings, so the user has to choose the install again once
            // permission is granted.
            return
        }
        try {
            dlg.warten("Update wird vorbereitet …") {
                updater.installieren(this, einst.token)
            }
        } catch (e: Exception) {
            dlg.meldung("Update konnte nicht installiert werden: ${e.message}")
        }
    }

    override fun onDestroy() {
        // The receiver may not be registered, so the error is ignored and teardown carries on.
        try { unregisterReceiver(usbEmpfaenger) } catch (_: Exception) {}
        web.removeCallbacks(anzeigeTakt)
        wartung.shutdownNow()
        stopDienst()
        // Cancels pending update coroutines before the WebView is destroyed.
        scope.cancel()
        web.destroy()
        super.onDestroy()
    }

    companion object
}
