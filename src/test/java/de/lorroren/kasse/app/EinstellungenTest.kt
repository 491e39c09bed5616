/*
 * Checks that every choice in the printer and settings dialog is saved and shown the next time,
 * and that the server address is locked while the till is coupled. After each choice the settings
 * dialog comes back, so wahl calls can follow one another, and it is found by its address line.
 * alias reads whether the home-screen component is enabled, which the home-screen option switches.
 */
package de.lorroren.kasse.app

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import de.lorroren.kasse.rksv.Kassenstand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EinstellungenTest {

    @After fun ende() = aufraeumen()

    /** Wählt [eintrag] im Dialog „Drucker & Einstellungen“. */
    private fun wahl(eintrag: String) = dialog("Lorroren-Adresse").eintrag(eintrag)

    /**
     * The home-screen option enables or disables this component, so its enabled setting shows the
     * option's effect.
     */
    private val alias get() = app.packageManager.getComponentEnabledSetting(
        ComponentName(app, "de.lorroren.kasse.app.Startbildschirm"))

    @Test
    fun jedeEinstellungGespeichertUndBeimNaechstenMalGezeigt() {
        val a = kasseStarten()
        a.menue("Drucker & Einstellungen")
        wahl("Bondrucker"); dialog("Netzwerk").eintrag("Netzwerk")
        dialog("IP-Adresse").eingeben(" 127.0.0.1:9100 ")
        // The negative button declines the offered test receipt.
        dialog("Jetzt einen Testbon").knopf(BUTTON_NEGATIVE)
        wahl("Papierbreite"); dialog("58 mm").eintrag("58 mm")
        // Each pick flips a yes/no entry; the summary below expects "abschneiden: nein" and
        // "Drucken: ja".
        wahl("abschneiden"); wahl("Vorschau")
        wahl("Name dieses"); dialog("Name dieses").eingeben("Tresen 1")
        // A blank name entered after "Tresen 1" does not replace it, as the summary still shows
        // "Geräts: Tresen 1".
        wahl("Name dieses"); dialog("Name dieses").eingeben(" ")
        wahl("Startbildschirm"); dialog("Immer").knopf()
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, alias)
        // Choosing "Immer" enables the component and starts a home-category activity.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // Picking the automatic-start entry again disables the component, and the app reports that
        // it is no longer the home screen.
        wahl("automatisch): ja"); dialog("nicht mehr der Startbildschirm").knopf()
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, alias)
        dialog("Lorroren-Adresse").cancel()

        a.menue("Drucker & Einstellungen")
        val d = inhalt(dialog("Lorroren-Adresse"))
        for (t in listOf("Netzwerk-Bondrucker 127.0.0.1:9100", "Papierbreite: 58 mm", "abschneiden: nein",
                "Drucken: ja", "automatisch): nein", "Geräts: Tresen 1")) assertTrue(d, t in d)
        wahl("Lorroren-Adresse"); dialog("Lorroren-Adresse").eingeben(" http://kasse.example.at/ ")
        dialog("neuen Adresse").knopf()
        assertTrue(a.isDestroyed)
        assertEquals("https://kasse.example.at", Einstellungen(app).server)

        kasseStarten().menue("Drucker & Einstellungen")
        // For localhost the address keeps http, and only the trailing slash is dropped.
        wahl("Lorroren-Adresse"); dialog("Lorroren-Adresse").eingeben("http://localhost:8080/")
        dialog("neuen Adresse").knopf()
        assertEquals("http://localhost:8080", Einstellungen(app).server)
    }

    @Test
    fun adresseGesperrtSolangeGekoppelt() {
        // A saved state with server, secret and register id counts as coupled, so the address
        // change is refused and the stored address stays the same.
        KassenAblage(app).speichern(Kassenstand().apply { server = "http://127.0.0.1:9"; geheimnis = "g"; kassenId = "K1" })
        kasseStarten().menue("Drucker & Einstellungen")
        wahl("Lorroren-Adresse"); dialog("nicht geändert werden").knopf()
        dialog("Lorroren-Adresse").cancel()
        assertEquals("http://127.0.0.1:9", Einstellungen(app).server)
    }
}
