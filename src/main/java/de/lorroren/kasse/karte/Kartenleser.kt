package de.lorroren.kasse.karte

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * Findet CCID-Smartcard-Lesegeräte (USB-Klasse 0x0B) und öffnet sie als [KartenKanal].
 * Der Leser wird direkt über bulkTransfer angesteuert.
 */
class Kartenleser(private val context: Context) {

    companion object {
        /** USB-Interfaceklasse "Smart Card Device". */
        private const val KLASSE_SMARTCARD = 0x0B

        /** Aktion für den Rückruf nach der Berechtigungs-Abfrage. */
        const val AKTION_ERLAUBNIS = "de.lorroren.kasse.USB_ERLAUBNIS"
    }

    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private fun smartcardInterface(d: UsbDevice) =
        (0 until d.interfaceCount).map { d.getInterface(it) }.firstOrNull { it.interfaceClass == KLASSE_SMARTCARD }

    /** Alle angeschlossenen CCID-Leser. */
    fun geraete(): List<UsbDevice> =
        usb.deviceList.values.filter { smartcardInterface(it) != null }

    /** Gut lesbarer Name für die Anzeige (Hersteller und Produkt, sonst Vendor-/Produkt-ID). */
    fun name(d: UsbDevice): String =
        listOfNotNull(d.manufacturerName, d.productName)
            .joinToString(" ").ifBlank { "USB-Kartenleser %04X:%04X".format(d.vendorId, d.productId) }

    /** Bittet Android um Zugriffserlaubnis für den Leser. */
    fun erlaubnisAnfragen(d: UsbDevice) {
        // From API 31 on, a PendingIntent must declare its mutability. It has to be mutable so the
        // system can add the device and the grant result to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent(AKTION_ERLAUBNIS).setPackage(context.packageName), flags,
        )
        usb.requestPermission(d, intent)
    }

    /**
     * Öffnet den ersten nutzbaren Leser. Fehlt die Erlaubnis für einen Leser, wird sie
     * angefragt. Ohne angeschlossenen Leser wird die Testkarte verwendet, falls vorhanden.
     */
    fun oeffnen(): KartenKanal {
        val geraete = geraete()
        // With no reader attached, the test card is used if one exists. Otherwise this fails right
        // away.
        if (geraete.isEmpty()) return Testkarte.kanal() ?: throw KartenFehler("Kein Kartenleser angeschlossen.")
        var fehler: String? = null
        for (d in geraete) {
            // Permission is requested for every reader that lacks it, and the loop moves on to the
            // others. The last problem seen becomes the message thrown below.
            if (!usb.hasPermission(d)) {
                erlaubnisAnfragen(d)
                fehler = "Bitte den Zugriff auf den Kartenleser erlauben (Hinweis am Bildschirm, " +
                    "„Immer“ ankreuzen) und dann erneut versuchen."
                continue
            }
            try {
                return verbinden(d)
            } catch (e: KartenFehler) {
                fehler = e.message
            }
        }
        throw KartenFehler(fehler ?: "Kein Kartenleser gefunden.")
    }

    @Throws(KartenFehler::class)
    private fun verbinden(d: UsbDevice): KartenKanal {
        // geraete() only returns devices that have a smart-card interface, so this is non-null
        // here.
        val ui = smartcardInterface(d)!!
        // Bulk-IN und Bulk-OUT suchen (CCID nutzt Bulk-Transfer)
        var ein: UsbEndpoint? = null
        var aus: UsbEndpoint? = null
        for (i in 0 until ui.endpointCount) {
            val e = ui.getEndpoint(i)
            if (e.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // Any non-IN bulk endpoint counts as OUT. If several share a direction, the last
                // one found wins.
                if (e.direction == UsbConstants.USB_DIR_IN) ein = e else aus = e
            }
        }
        if (ein == null || aus == null) {
            throw KartenFehler("Der Kartenleser „${name(d)}“ wird nicht unterstützt (keine Bulk-Endpunkte).")
        }
        val v = usb.openDevice(d) ?: throw KartenFehler(
            "Der Kartenleser „${name(d)}“ kann nicht geöffnet werden.")
        // force = true detaches a kernel driver that might hold the interface.
        if (!v.claimInterface(ui, true)) {
            v.close()
            throw KartenFehler(
                "Der Kartenleser „${name(d)}“ wird gerade von einer anderen App verwendet.")
        }
        // Merkmale aus den CCID-Deskriptoren holen, ohne Angabe Austausch auf TPDU-Ebene
        val features = Ccid.features(v.rawDescriptors ?: ByteArray(0)) ?: Ccid.EBENE_TPDU
        val kanal = Ccid(UsbTransport(v, ui, ein, aus), features, name(d))
        try {
            kanal.einschalten()
        } catch (e: KartenFehler) {
            // Closing the channel releases the claimed interface and the connection before the
            // error is passed on.
            kanal.close()
            val text = e.message
            // Card-absent errors are reworded to name the reader. A null message becomes
            // "Kartenfehler".
            throw KartenFehler(
                if (text != null && text.contains("Keine Karte")) "Keine Karte im Leser „${name(d)}“." else text ?: "Kartenfehler")
        }
        return kanal
    }

    /** Dünne Hülle um die Android-USB-Verbindung des Lesegeräts. */
    private class UsbTransport(
        private val v: UsbDeviceConnection,
        private val intf: UsbInterface,
        private val ein: UsbEndpoint,
        private val aus: UsbEndpoint,
    ) : Ccid.Transport {
        /**
         * One reply buffer is reused for every read. A single read returns at most 4096 bytes.
         */
        private val puffer = ByteArray(4096)

        @Throws(KartenFehler::class)
        override fun schreiben(daten: ByteArray) {
            // bulkTransfer kann weniger Bytes senden als gewünscht – bis alles raus ist
            var gesendet = 0
            while (gesendet < daten.size) {
                // Each chunk has its own 5000 ms timeout. A result of 0 or less counts as a
                // disconnect, so the loop cannot spin forever.
                val n = v.bulkTransfer(aus, daten, gesendet, daten.size - gesendet, 5000)
                if (n <= 0) throw KartenFehler("Der Kartenleser wurde getrennt.")
                gesendet += n
            }
        }

        override fun lesen(timeoutMs: Int): ByteArray {
            // The wait is capped at 5000 ms. A timeout and an error both yield an empty array, and
            // callers cannot tell them apart.
            val n = v.bulkTransfer(ein, puffer, puffer.size, minOf(timeoutMs, 5000))
            return if (n > 0) puffer.copyOf(n) else ByteArray(0)
        }

        override fun close() {
            try {
                // releaseInterface failures are ignored so that the connection is still closed.
                v.releaseInterface(intf)
            } catch (e: Exception) {
            }
            v.close()
        }
    }
}
