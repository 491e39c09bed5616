/*
 * Holds two settings actions of the till activity: choosing the receipt printer and switching
 * whether the app serves as the home screen. Printer choice runs as one suspending dialog chain.
 * It picks a type, then a device or address depending on that type, stores both in einst and
 * finally offers a test print. The home-screen switch enables or disables a launcher alias
 * component and flips the stored flag to match. The dialog helper, printer and settings objects
 * are shared by both paths.
 */
package de.lorroren.kasse.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.EditText
import android.widget.LinearLayout
import de.lorroren.kasse.druck.Drucker
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class MainActivity : Activity() {

    companion object

    /**
     * These lateinit fields must be assigned before either method runs, otherwise access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dlg: Dialoge
    private lateinit var drucker: Drucker
    lateinit var einst: Einstellungen

    /**
     * Drucker-Auswahl: erst die Art, dann (je nach Art) Gerät/Adresse und auf Wunsch ein Testdruck.
     */
    private suspend fun druckerWaehlen() {
        // Keys and values come from the same map, so the index chosen among the names also selects
        // the matching type key.
        val arten = Drucker.ARTEN.keys.toList()
        val artenNamen = Drucker.ARTEN.values.toList()
        val wahl = dlg.auswahl("Bondrucker", artenNamen)
        // A negative result means the choice was cancelled and nothing is saved.
        if (wahl < 0) return
        val art = arten[wahl]

        var adresse = ""
        when (art) {
            "usb" -> {
                val geraete = drucker.usbDrucker()
                // With zero or one USB device, adresse keeps its initial value and is stored
                // unchanged; a list is shown only when there is more than one device.
                if (geraete.size > 1) {
                    val namen = geraete.map { g ->
                        "${g.productName ?: "USB-Drucker"}  " +
                                "(%04X:%04X)".format(g.vendorId, g.productId)
                    }
                    val i = dlg.auswahl("USB-Drucker", namen)
                    if (i < 0) return
                    // Stored as lowercase vendor:product, for example vendor 0x0483 and product
                    // 0x5743 become "0483:5743".
                    adresse = "%04x:%04x".format(geraete[i].vendorId, geraete[i].productId)
                }
                einst.druckerAdresse = adresse
            }
            "sunmi" -> {
                // A missing Sunmi printer only shows a warning; the type is still saved further
                // down.
                if (!drucker.hatSunmi) {
                    dlg.meldung(
                        "Auf diesem Gerät wurde kein eingebauter Sunmi-Drucker gefunden.")
                }
            }
            "netzwerk" -> {
                // The old address is offered only if the previous type was also network, because
                // other types store different address forms.
                val vorhanden = if (einst.druckerArt == "netzwerk")
                    einst.druckerAdresse else ""
                val eingabe = texteingabe("Netzwerk-Bondrucker", vorhanden,
                    "IP-Adresse des Druckers, z. B. 192.168.1.50 (Port 9100) oder 192.168.1.50:9100")
                    ?: return
                einst.druckerAdresse = eingabe.trim()
            }
            "bluetooth" -> {
                // From API 31 on, connecting needs a runtime permission. The method stops after
                // requesting it, so the user has to choose the printer again.
                if (Build.VERSION.SDK_INT >= 31 &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 7)
                    dlg.meldung("Bitte Bluetooth für die Kasse erlauben und den Drucker dann erneut wählen.")
                    return
                }
                val geraete = drucker.bluetoothGeraete()
                if (geraete.isEmpty()) {
                    dlg.meldung("Keine gekoppelten Bluetooth-Geräte. Bitte den Drucker zuerst in den Android-Einstellungen unter Bluetooth koppeln.")
                    return
                }
                val namen = geraete.map { "${it.first}  (${it.second})" }
                val i = dlg.auswahl("Bluetooth-Drucker", namen)
                if (i < 0) return
                einst.druckerAdresse = geraete[i].second
            }
        }

        // Reached only by branches that did not return, and always after the address is written.
        einst.druckerArt = art
        if (art == "keiner") return

        val frage = "Drucker eingestellt: ${drucker.beschreibung()}\n\nJetzt einen Testbon drucken?"
        if (dlg.frage(frage, "Testdruck", "Nein")) drucker.testdruck()
    }

    /**
     * Suspends until the dialog closes. ergebnis is set only by the save button, so cancelling or
     * dismissing it any other way yields null.
     */
    private suspend fun texteingabe(titel: String, vorhanden: String, hinweis: String? = null): String? =
        suspendCancellableCoroutine { cont ->
            val feld = EditText(this).apply {
                setText(vorhanden); setSingleLine(); setSelection(vorhanden.length)
            }
            val rahmen = LinearLayout(this).apply {
                setPadding(dp(24), dp(8), dp(24), 0); addView(feld, LinearLayout.LayoutParams(-1, -2))
            }
            var ergebnis: String? = null
            val dlg = AlertDialog.Builder(this).setTitle(titel).setMessage(hinweis).setView(rahmen)
                .setPositiveButton("Speichern") { _, _ -> ergebnis = feld.text.toString() }
                .setNegativeButton("Abbrechen", null)
                .setOnDismissListener { if (cont.isActive) cont.resume(ergebnis) }.show()
            cont.invokeOnCancellation { dlg.dismiss() }
        }

    /**
     * Schaltet um, ob die Kasse als Startbildschirm dient.
     */
    private suspend fun startbildschirmUmschalten() {
        // The current flag decides the direction: if it is set, the alias is disabled, otherwise
        // it is enabled. DONT_KILL_APP keeps the running process alive.
        val ist = einst.startbildschirm
        val alias = ComponentName(this, "de.lorroren.kasse.app.Startbildschirm")
        packageManager.setComponentEnabledSetting(
            alias,
            if (ist) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        einst.startbildschirm = !ist
        if (ist) {
            dlg.meldung("Die Kasse ist nicht mehr der Startbildschirm. Mit der Home-Taste kommt wieder der normale Android-Startbildschirm.")
        } else {
            dlg.meldung("Android fragt jetzt, welche App als Startbildschirm dienen soll: bitte \u201eMusterapp\u201c und \u201eImmer\u201c w\u00e4hlen.")
            // Starting a home intent lets the system offer the newly enabled alias as a choice.
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        }
    }

}
