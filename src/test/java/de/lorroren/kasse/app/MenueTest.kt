/*
 * Checks three menu entries. Reloading reloads the WebView exactly once. About shows the version,
 * device name, printer and reader. Quitting asks first, and the negative button keeps the till
 * open.
 */
package de.lorroren.kasse.app

import android.app.AlertDialog
import de.lorroren.kasse.stubs.Kartenlesegeraet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenueTest {

    @After fun ende() = aufraeumen()

    @Test
    fun neuLadenUeberUndBeenden() {
        Kartenlesegeraet.anstecken()
        // The device name is set before the start so that About shows it.
        Einstellungen(app).geraetename = "Theke 1"
        val a = kasseStarten("http://127.0.0.1:9")
        a.menue("Kasse neu laden")
        assertEquals(1, shadowOf(a.webView).reloadInvocations)

        a.menue("Über")
        val ueber = dialog("Beispielkasse ${Updater.version} für Android")
        // With no printer configured, About names the system print fallback.
        assertTrue(inhalt(ueber).contains("Gerät: Theke 1\nDrucker: Kein Bondrucker (Systemdruck)\nKartenleser: Muster CCID-Kartenleser\n"))
        ueber.knopf()

        a.menue("Kasse beenden")
        dialog("Die Kasse beenden?").knopf(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        a.menue("Kasse beenden")
        dialog("Die Kasse beenden?").knopf()
        assertTrue(a.isFinishing)
    }
}
