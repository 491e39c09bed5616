package de.lorroren.kasse.druck

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import de.lorroren.kasse.app.Einstellungen
import de.lorroren.kasse.karte.Kartenleser

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bondrucker der Kasse: rendert Druck-Zeilen mit [Bon], wandelt sie mit [EscPos] und schickt sie
 * an den eingestellten Drucker (USB, Sunmi, Netzwerk oder Bluetooth). Alle Aufträge laufen der
 * Reihe nach auf einem eigenen Hintergrund-Thread ([starten]); jeder Fehler geht an [fehler].
 */
class Drucker(private val context: Context, private val einst: Einstellungen) {

    companion object {
        /** Druckerarten (Schlüssel in [Einstellungen.druckerArt]) mit ihrer Bezeichnung. */
        val ARTEN: Map<String, String> = linkedMapOf(
            "keiner" to "Kein Bondrucker (Systemdruck)",
            "usb" to "USB-Bondrucker",
            "sunmi" to "Sunmi (eingebauter Drucker)",
            "netzwerk" to "Netzwerk-Bondrucker",
            "bluetooth" to "Bluetooth-Bondrucker",
        )

        /** Standard-Port von ESC/POS-Netzwerkdruckern („RAW“/JetDirect). */
        private const val PORT = 9100

        /** Serielles Bluetooth-Profil (SPP). */
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Der eingebaute Drucker eines Sunmi-Geräts ist als Bluetooth-Gerät „InnerPrinter“ gekoppelt. */
        private const val SUNMI_ADRESSE = "00:11:22:33:44:55"
    }

    /** Fehlermeldung für die Statuszeile (kommt vom Druck-Thread). */
    var fehler: (String) -> Unit = {}

    /** HTML über den Systemdruck ausgeben (ohne Bondrucker). */
    var systemDruck: (String) -> Unit = {}

    /** Vorschau der Bons zeigen; der Rückruf druckt sie. */
    var vorschau: (List<Bitmap>, () -> Unit) -> Unit = { _, drucken -> drucken() }

    private val auftraege = LinkedBlockingQueue<() -> Unit>()
    private var faden: Thread? = null

    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Startet den Druck-Thread; Aufträge davor warten in der Schlange. */
    fun starten() {
        if (faden != null) return
        faden = thread(isDaemon = true, name = "Drucker") {
            while (true) {
                val auftrag = try { auftraege.take() } catch (e: InterruptedException) { return@thread }
                try {
                    auftrag()
                } catch (e: Exception) {
                    fehler("Druckfehler: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun auftrag(a: () -> Unit) { auftraege.put(a) }

    private val bondrucker get() = einst.druckerArt != "keiner" && einst.druckerArt in ARTEN

    /**
     * Druck-Zeilen auf dem Bondrucker ausgeben; ohne Bondrucker oder ohne Zeilen geht [html] an
     * den Systemdruck. Papierbreite: die Einstellung, wenn 58 oder 80 mm, sonst die der Seite.
     */
    fun drucken(lines: JSONArray?, html: String?, paperWidth: Int) = auftrag {
        if (!bondrucker || lines == null || lines.length() == 0) {
            if (html == null) throw IOException(if (bondrucker) "Der Bon ist leer." else "Kein Bondrucker eingestellt.")
            systemDruck(html)
            return@auftrag
        }
        val papier = if (einst.papier == 58 || einst.papier == 80) einst.papier else paperWidth
        val bilder = Bon(papier, einst.server).bilder(lines)
        if (bilder.isEmpty()) throw IOException("Der Bon ist leer.")
        val daten = EscPos.daten(bilder, einst.schneiden)
        if (einst.vorschau) vorschau(bilder) { auftrag { senden(daten) } } else senden(daten)
    }

    /** Kassenlade am Bondrucker öffnen. */
    fun ladeOeffnen() = auftrag {
        if (!bondrucker) throw IOException("Kein Bondrucker eingestellt – die Lade hängt am Bondrucker.")
        senden(EscPos.LADE)
    }

    /** Kurzer Probebon: Text, Zeile mit Betrag, Linie und QR-Code. */
    fun testdruck() {
        fun zeile(typ: String) = JSONObject().put("type", typ)
        val zeilen = JSONArray()
            .put(zeile("text").put("text", "Testdruck").put("align", "center").put("bold", true).put("size", 2))
            .put(zeile("text").put("text", "${einst.geraetename}\n${beschreibung()}").put("align", "center"))
            .put(zeile("line"))
            .put(zeile("row").put("left", "1 × Artikel").put("right", "1,00"))
            .put(zeile("row").put("left", "Summe").put("right", "EUR 1,00").put("bold", true))
            .put(zeile("line"))
            .put(zeile("qr").put("content", "Testdruck ${einst.geraetename}"))
        drucken(zeilen, null, 80)
    }

    /** Name des eingestellten Druckers für Menü und Info. */
    fun beschreibung(): String {
        val name = ARTEN[einst.druckerArt] ?: ARTEN.getValue("keiner")
        val adresse = einst.druckerAdresse
        return when (einst.druckerArt) {
            "usb" -> usbGeraet()?.let { "$name: ${it.productName ?: "%04X:%04X".format(it.vendorId, it.productId)}" }
                ?: "$name (nicht angeschlossen)"
            "netzwerk", "bluetooth" -> if (adresse.isEmpty()) name else "$name $adresse"
            else -> name
        }
    }

    // --- USB ---

    private fun druckerSchnittstelle(d: UsbDevice): UsbInterface? =
        (0 until d.interfaceCount).map { d.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /** Alle angeschlossenen USB-Drucker (Schnittstellenklasse 7). */
    fun usbDrucker(): List<UsbDevice> = usb.deviceList.values.filter { druckerSchnittstelle(it) != null }

    /** Der eingestellte USB-Drucker ("vvvv:pppp"), ohne Angabe der einzige angeschlossene. */
    private fun usbGeraet(): UsbDevice? {
        val adresse = einst.druckerAdresse.lowercase()
        val alle = usbDrucker()
        return if (adresse.isEmpty()) alle.singleOrNull()
        else alle.firstOrNull { "%04x:%04x".format(it.vendorId, it.productId) == adresse }
    }

    private fun usbSenden(daten: ByteArray) {
        val d = usbGeraet() ?: throw IOException(
            if (einst.druckerAdresse.isEmpty() && usbDrucker().size > 1)
                "Mehrere USB-Drucker angeschlossen – bitte unter Drucker & Einstellungen einen wählen."
            else "Der USB-Bondrucker ist nicht angeschlossen.")
        if (!usb.hasPermission(d)) {
            // wie beim Kartenleser: Rückruf an dieselbe Aktion, der Auftrag ist danach neu zu senden
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            usb.requestPermission(d, PendingIntent.getBroadcast(
                context, 1, Intent(Kartenleser.AKTION_ERLAUBNIS).setPackage(context.packageName), flags))
            throw IOException("Bitte den Zugriff auf den Bondrucker erlauben („Immer“ ankreuzen) und dann erneut drucken.")
        }
        val intf = druckerSchnittstelle(d)!!
        val aus = (0 until intf.endpointCount).map { intf.getEndpoint(it) }.firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        } ?: throw IOException("Der USB-Drucker wird nicht unterstützt (kein Bulk-Ausgang).")
        val v = usb.openDevice(d) ?: throw IOException("Der USB-Bondrucker kann nicht geöffnet werden.")
        try {
            if (!v.claimInterface(intf, true)) throw IOException("Der USB-Bondrucker wird gerade von einer anderen App verwendet.")
            // höchstens 16 KiB je Übertragung (Grenze älterer Android-Versionen)
            var gesendet = 0
            while (gesendet < daten.size) {
                val n = v.bulkTransfer(aus, daten, gesendet, minOf(16384, daten.size - gesendet), 5000)
                if (n <= 0) throw IOException("Der USB-Bondrucker antwortet nicht.")
                gesendet += n
            }
            v.releaseInterface(intf)
        } finally {
            v.close()
        }
    }

    // --- Netzwerk ---

    private fun netzSenden(daten: ByteArray) {
        val adresse = einst.druckerAdresse.trim()
        if (adresse.isEmpty()) throw IOException("Keine Adresse für den Netzwerkdrucker eingestellt.")
        val host = adresse.substringBefore(':')
        val port = adresse.substringAfter(':', "").toIntOrNull() ?: PORT
        try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 5000)
                s.soTimeout = 10000
                s.getOutputStream().apply { write(daten); flush() }
            }
        } catch (e: IOException) {
            throw IOException("Netzwerkdrucker $host:$port nicht erreichbar (${e.message})")
        }
    }

    // --- Bluetooth (auch Sunmi) ---

    private fun adapter() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    /** Gekoppelte Bluetooth-Geräte als (Name, Adresse); ohne Bluetooth-Erlaubnis keine. */
    fun bluetoothGeraete(): List<Pair<String, String>> = try {
        adapter()?.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address }
    } catch (e: SecurityException) {
        emptyList()
    }

    /** Ein Sunmi-Gerät hat seinen Drucker als „InnerPrinter“ gekoppelt. */
    val hatSunmi: Boolean get() = bluetoothGeraete().any { it.second == SUNMI_ADRESSE }

    private fun bluetoothSenden(adresse: String, daten: ByteArray) {
        val a = adapter() ?: throw IOException("Dieses Gerät hat kein Bluetooth.")
        val geraet = a.bondedDevices.firstOrNull { it.address.equals(adresse, ignoreCase = true) }
            ?: throw IOException("Der Bluetooth-Drucker $adresse ist nicht gekoppelt.")
        geraet.createRfcommSocketToServiceRecord(SPP).use { s ->
            s.connect()
            s.outputStream.apply { write(daten); flush() }
        }
    }

    private fun senden(daten: ByteArray) {
        when (einst.druckerArt) {
            "usb" -> usbSenden(daten)
            "netzwerk" -> netzSenden(daten)
            "bluetooth" -> bluetoothSenden(einst.druckerAdresse, daten)
            "sunmi" -> bluetoothSenden(SUNMI_ADRESSE, daten)
            else -> throw IOException("Kein Bondrucker eingestellt.")
        }
    }
}
