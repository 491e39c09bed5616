/*
 * Stand-in (Robolectric only): the USB cable. Replaces Robolectric's own UsbDeviceConnection
 * shadow, which pipes IN and OUT transfers into one stream, and hands each bulk transfer to the
 * emulated device behind the endpoint (card reader or receipt printer). Listed in
 * robolectric.properties `shadows=`.
 */
package de.lorroren.kasse.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.IdentityHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** An emulated USB device: what the host writes to it and reads from it in bulk transfers. */
interface UsbGeraet {
    /** Host -> device; returns the bytes taken, or -1. */
    fun aus(daten: ByteArray): Int
    /** Device -> host: fills [puffer] from [ab], returns the bytes given (0 = nothing yet), or -1. */
    fun ein(puffer: ByteArray, ab: Int, laenge: Int, timeoutMs: Int): Int
    /** The raw descriptors (getRawDescriptors), or null. */
    val deskriptoren: ByteArray? get() = null
}

object UsbGeraete {
    private val nachEndpunkt = IdentityHashMap<UsbEndpoint, UsbGeraet>()
    private val nachSchnittstelle = IdentityHashMap<UsbInterface, UsbGeraet>()
    private val angesteckt = IdentityHashMap<UsbGeraet, UsbDevice>()

    /** Builds a device with one interface of [klasse] (bulk OUT 0x01, bulk IN 0x82), attaches it
     *  to Robolectric's UsbManager with permission granted and routes its transfers to [geraet]. */
    @Synchronized
    fun anstecken(geraet: UsbGeraet, klasse: Int, vendor: Int, produkt: Int, hersteller: String, name: String,
                  pfad: String = "/dev/bus/usb/001/%03d".format(angesteckt.size + 2)): UsbDevice {
        val aus = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val ein = UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val intf = UsbInterface(0, 0, name, klasse, 0, 0)
        intf.setEndpoints(arrayOf(aus, ein))
        val config = UsbConfiguration(1, "cfg", 0x80, 50)
        config.setInterfaces(arrayOf(intf))
        val device = UsbDevice.Builder(pfad, vendor, produkt, 0, 0, 0, hersteller, name, "1.0",
            arrayOf(config), "SN-$produkt", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String = "SN-$produkt"
        })
        nachEndpunkt[aus] = geraet; nachEndpunkt[ein] = geraet; nachSchnittstelle[intf] = geraet
        angesteckt[geraet] = device
        shadowOf(usb()).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** Pulls the device's cable. */
    @Synchronized
    fun abziehen(geraet: UsbGeraet) {
        angesteckt.remove(geraet)?.let { shadowOf(usb()).removeUsbDevice(it) }
    }

    private fun usb() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    @Synchronized fun zuEndpunkt(e: UsbEndpoint) = nachEndpunkt[e]?.takeIf { it in angesteckt }
    @Synchronized fun zuSchnittstelle(i: UsbInterface) = nachSchnittstelle[i]
}

@Implements(UsbDeviceConnection::class)
open class UsbVerbindungShadow {
    private var geraet: UsbGeraet? = null

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        geraet = UsbGeraete.zuSchnittstelle(intf)
        return true
    }

    @Implementation protected fun releaseInterface(intf: UsbInterface): Boolean = true
    @Implementation protected fun close() {}
    @Implementation protected fun getRawDescriptors(): ByteArray? = geraet?.deskriptoren

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val g = UsbGeraete.zuEndpunkt(endpoint) ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) g.aus(buffer.copyOfRange(offset, offset + length))
        else g.ein(buffer, offset, length, timeout)
    }
}
