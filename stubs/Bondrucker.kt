/*
 * Stand-in: an ESC/POS receipt printer. Decodes what it receives (ESC @, GS v 0 raster blocks,
 * ESC d / LF feeds, GS V cut, ESC p drawer kick) into one PNG per receipt and counts drawer kicks.
 * Reachable as a network printer (TCP listener on 127.0.0.1, port chosen by the system), as a USB
 * printer (interface class 7, through UsbGeraete) and as a paired Bluetooth SPP printer (through
 * Robolectric's ShadowBluetoothSocket).
 */
package de.lorroren.kasse.stubs

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbDevice
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class Bondrucker : UsbGeraet {
    /** One PNG per receipt; a receipt ends with GS V or with the end of a network connection. */
    val bons: MutableList<ByteArray> = CopyOnWriteArrayList()

    /** Drawer kicks (ESC p) received. */
    @Volatile var ladeStoesse = 0
        private set

    /** Bytes of a command not yet complete. */
    private var rest = ByteArray(0)
    /** Raster rows of the current receipt, one bit per dot, leftmost dot in the high bit. */
    private val zeilen = ArrayList<ByteArray>()
    private var server: ServerSocket? = null

    /** Takes bytes in pieces of any size. */
    @Synchronized
    fun empfangen(daten: ByteArray) {
        val b = rest + daten
        var i = 0
        while (i < b.size) {
            val n = befehl(b, i)
            if (n == 0) break
            i += n
        }
        rest = b.copyOfRange(i, b.size)
    }

    /** Carries out the command at [i] and returns its length, or 0 while it is incomplete. */
    private fun befehl(b: ByteArray, i: Int): Int {
        fun u(k: Int) = if (i + k < b.size) b[i + k].toInt() and 0xFF else -1
        val laenge = when (u(0)) {
            0x1B -> when (u(1)) { -1 -> return 0; 0x70 -> 5; 0x64 -> 3; else -> 2 }
            0x1D -> when (u(1)) { -1 -> return 0; 0x76 -> 8; 0x56 -> if (u(2) == 65 || u(2) == 66) 4 else 3; else -> 2 }
            else -> 1
        }
        if (i + laenge > b.size) return 0
        when (u(0) shl 8 or u(1)) {
            0x1B70 -> ladeStoesse++
            0x1B64 -> vorschub(u(2))
            0x1D56 -> abschneiden()
            0x1D76 -> {
                val x = u(4) or (u(5) shl 8)
                val y = u(6) or (u(7) shl 8)
                if (i + laenge + x * y > b.size) return 0
                for (r in 0 until y) zeilen.add(b.copyOfRange(i + 8 + r * x, i + 8 + (r + 1) * x))
                return laenge + x * y
            }
        }
        if (u(0) == 0x0A) vorschub(1)
        return laenge
    }

    /** A text line is 30 dots high (1/6 inch at 203 dpi, rounded). */
    private fun vorschub(n: Int) = repeat(n * 30) { zeilen.add(ByteArray(0)) }

    /** Ends the current receipt as a PNG (black dots on white). */
    private fun abschneiden() {
        if (zeilen.isEmpty()) return
        val bild = BufferedImage(maxOf(8, zeilen.maxOf { it.size } * 8), zeilen.size, BufferedImage.TYPE_INT_RGB)
        for (y in zeilen.indices) for (x in 0 until bild.width) {
            val z = zeilen[y]
            val schwarz = x / 8 < z.size && (z[x / 8].toInt() shr (7 - x % 8)) and 1 == 1
            bild.setRGB(x, y, if (schwarz) 0 else 0xFFFFFF)
        }
        zeilen.clear()
        bons.add(ByteArrayOutputStream().also { ImageIO.write(bild, "png", it) }.toByteArray())
    }

    @Synchronized private fun verbindungsende() = abschneiden()

    /** Listens on 127.0.0.1; returns the port. Each connection is read until it ends. */
    fun lauschen(): Int {
        val s = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
        server = s
        thread(isDaemon = true, name = "Bondrucker") {
            while (true) {
                val c = try { s.accept() } catch (e: IOException) { break }
                c.use { lesen(it.getInputStream()) }
                verbindungsende()
            }
        }
        return s.localPort
    }

    fun schliessen() { server?.close() }

    private fun lesen(ein: java.io.InputStream) {
        val p = ByteArray(8192)
        try {
            while (true) {
                val n = ein.read(p)
                if (n < 0) break
                empfangen(p.copyOf(n))
            }
        } catch (e: IOException) {
        }
    }

    /** Attaches the printer as USB device [vendor]:[produkt] (interface class 7). */
    fun anstecken(vendor: Int = 0x0416, produkt: Int = 0x5011): UsbDevice =
        UsbGeraete.anstecken(this, klasse = 7, vendor = vendor, produkt = produkt, hersteller = "Stand-in", name = "Bondrucker")

    override fun aus(daten: ByteArray): Int { empfangen(daten); return daten.size }
    override fun ein(puffer: ByteArray, ab: Int, laenge: Int, timeoutMs: Int) = 0

    /**
     * Pairs the printer as Bluetooth device [adresse] named [name] and reads the next SPP
     * connection to it. Robolectric hands every createRfcommSocketToServiceRecord the same socket
     * until ShadowBluetoothDevice.reset(), so this takes the one socket the app gets next (one
     * connection per call) and gives it a 64 KiB pipe.
     */
    fun koppeln(adresse: String, name: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val geraet = adapter.getRemoteDevice(adresse)
        shadowOf(geraet).setName(name)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.filter { it.address != adresse }.toSet() + geraet)
        ShadowBluetoothDevice.reset()
        val socket = geraet.createRfcommSocketToServiceRecord(SPP)
        val senke = PipedInputStream(1 shl 16)
        shadowOf(socket).setOutputStream(PipedOutputStream(senke))
        thread(isDaemon = true, name = "Bondrucker-BT") { lesen(senke) }
    }

    private companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
