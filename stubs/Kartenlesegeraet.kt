/*
 * Stand-in (tests only): a USB CCID smart-card reader (interface class 0x0B, bulk OUT/IN) with one
 * slot, working at APDU level (dwFeatures 0x204BA in its CCID class descriptor). It answers
 * PC_to_RDR_IccPowerOn (ATR), IccPowerOff, GetSlotStatus, SetParameters and XfrBlock with CCID
 * replies carrying the request's sequence number; the card behind it is a Signaturkarten.Karte.
 * Cards can be inserted, pulled and swapped; the reader itself can be plugged in and pulled.
 */
package de.lorroren.kasse.stubs

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

class Kartenlesegeraet private constructor() : UsbGeraet {

    /** Die gesteckte Karte (null = keine). Setzen steckt eine andere Karte, noch ohne Strom. */
    var karte: Signaturkarten.Karte? = null
        @Synchronized set(k) { field = k; eingeschaltet = false }

    private var eingeschaltet = false
    private lateinit var geraet: UsbDevice
    private val eingang = ByteArrayOutputStream()
    private val antworten = LinkedBlockingQueue<ByteArray>()
    private var rest = ByteArray(0)

    override val deskriptoren: ByteArray = deskriptoren()

    /** Zieht den Leser ab; Android meldet das mit ACTION_USB_DEVICE_DETACHED. */
    fun abziehen() {
        UsbGeraete.abziehen(this)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, geraet))
    }

    @Synchronized
    override fun aus(daten: ByteArray): Int {
        eingang.write(daten)
        // Eine Nachricht ist vollständig, wenn 10 Kopfbytes und dwLength Datenbytes da sind.
        while (eingang.size() >= 10) {
            val b = eingang.toByteArray()
            val ende = 10 + le(b, 1)
            if (b.size < ende) break
            eingang.reset(); eingang.write(b, ende, b.size - ende)
            nachricht(b.copyOf(ende))
        }
        return daten.size
    }

    override fun ein(puffer: ByteArray, ab: Int, laenge: Int, timeoutMs: Int): Int {
        if (rest.isEmpty()) rest = antworten.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        val n = minOf(laenge, rest.size)
        rest.copyInto(puffer, ab, 0, n)
        rest = rest.copyOfRange(n, rest.size)
        return n
    }

    private fun nachricht(m: ByteArray) {
        val typ = m[0].toInt() and 0xFF
        val seq = m[6]
        val rumpf = m.copyOfRange(10, m.size)
        val k = karte
        // bmICCStatus: 0 aktiv, 1 gesteckt ohne Strom, 2 keine Karte
        val icc = if (k == null) 2 else if (eingeschaltet) 0 else 1
        fun antwort(art: Int, status: Int, fehler: Int = 0, daten: ByteArray = ByteArray(0), extra: Int = 0) {
            val a = ByteArray(10 + daten.size)
            a[0] = art.toByte(); for (i in 0 until 4) a[1 + i] = (daten.size shr (8 * i)).toByte()
            a[6] = seq; a[7] = status.toByte(); a[8] = fehler.toByte(); a[9] = extra.toByte()
            daten.copyInto(a, 10)
            antworten.put(a)
        }
        when {
            m[5].toInt() != 0 -> antwort(0x81, 0x42, 5)                     // Slot gibt es nicht
            typ == 0x65 -> antwort(0x81, icc)                                // GetSlotStatus
            typ == 0x63 -> { eingeschaltet = false; antwort(0x81, if (k == null) 2 else 1) } // PowerOff
            typ !in setOf(0x62, 0x61, 0x6F) -> antwort(0x81, 0x40 or icc, 0) // nicht unterstützt
            k == null -> antwort(if (typ == 0x61) 0x82 else 0x80, 0x42, 0xFE) // ICC_MUTE, keine Karte
            typ == 0x62 -> { eingeschaltet = true; antwort(0x80, 0, daten = k.zuruecksetzen()) }
            typ == 0x61 -> antwort(0x82, icc, daten = rumpf, extra = m[7].toInt())
            !eingeschaltet -> antwort(0x80, 0x41, 0xFE)
            else -> {
                // Signieren dauert: erst eine Zeitverlängerung (bmCommandStatus 2), dann die Antwort.
                if (rumpf.size > 1 && rumpf[1].toInt() == 0x2A) antwort(0x80, 0x80, 1)
                antwort(0x80, 0, daten = k.apdu(rumpf))
            }
        }
    }

    companion object {
        const val VENDOR = 0x1209
        const val PRODUKT = 0x0C1D
        /** APDU-Ebene (0x20000) mit automatischer Parameterwahl, Spannung, Takt, Baudrate, PPS, IFSD. */
        const val FEATURES = 0x000204BA

        /** Steckt einen neuen Leser „Muster CCID-Kartenleser“ an, mit [karte] darin oder leer. */
        fun anstecken(karte: Signaturkarten.Karte? = null): Kartenlesegeraet = Kartenlesegeraet().also {
            it.karte = karte
            it.geraet = UsbGeraete.anstecken(it, 0x0B, VENDOR, PRODUKT, "Muster", "CCID-Kartenleser")
        }

        private fun le(b: ByteArray, o: Int) =
            (0 until 4).fold(0) { w, i -> w or ((b[o + i].toInt() and 0xFF) shl (8 * i)) }

        private fun le(b: ByteArray, o: Int, w: Int, n: Int) {
            for (i in 0 until n) b[o + i] = (w shr (8 * i)).toByte()
        }

        /** Geräte-, Konfigurations-, Schnittstellen- (Klasse 0x0B), CCID- und Endpunktbeschreibungen. */
        private fun deskriptoren(): ByteArray {
            val geraet = ByteArray(18).also {
                it[0] = 18; it[1] = 1; le(it, 2, 0x0200, 2); it[7] = 64
                le(it, 8, VENDOR, 2); le(it, 10, PRODUKT, 2); it[17] = 1
            }
            val konfig = byteArrayOf(9, 2, 86, 0, 1, 1, 0, 0x80.toByte(), 50)
            val schnittstelle = byteArrayOf(9, 4, 0, 0, 2, 0x0B, 0, 0, 0)
            val ccid = ByteArray(54).also {
                it[0] = 54; it[1] = 0x21; le(it, 2, 0x0110, 2); it[5] = 7
                le(it, 6, 3, 4)               // dwProtocols: T=0 und T=1
                le(it, 28, 254, 4)            // dwMaxIFSD
                le(it, 40, FEATURES, 4)
                le(it, 44, 271, 4)            // dwMaxCCIDMessageLength
                it[48] = 0xFF.toByte(); it[49] = 0xFF.toByte(); it[53] = 1
            }
            val endpunkte = byteArrayOf(7, 5, 0x01, 2, 64, 0, 0, 7, 5, 0x82.toByte(), 2, 64, 0, 0)
            return geraet + konfig + schnittstelle + ccid + endpunkte
        }
    }
}
