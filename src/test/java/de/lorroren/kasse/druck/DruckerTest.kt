/*
 * Prints through page messages to a stub Bondrucker, which keeps each received receipt as an image
 * and counts drawer kicks. Settings are written through Einstellungen before kasseStarten. The
 * tests cover network, USB, Bluetooth and Sunmi connections, the preview dialog, and the
 * system-print fallback for HTML when no receipt printer is set. Images are checked by width, by
 * decoding the QR code with ZXing and by counting bands of black rows.
 */
package de.lorroren.kasse.druck

import android.app.AlertDialog
import android.graphics.Color
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.lorroren.kasse.app.Einstellungen
import de.lorroren.kasse.app.MainActivity
import de.lorroren.kasse.app.app
import de.lorroren.kasse.app.kasseStarten
import de.lorroren.kasse.app.knopf
import de.lorroren.kasse.app.leiste
import de.lorroren.kasse.app.menue
import de.lorroren.kasse.app.seite
import de.lorroren.kasse.app.statusZeile
import de.lorroren.kasse.app.warteBis
import de.lorroren.kasse.stubs.Bondrucker
import java.awt.image.BufferedImage
import java.net.ServerSocket
import javax.imageio.ImageIO
import de.lorroren.kasse.app.aufraeumen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DruckerTest {
    /**
     * Creates a new Einstellungen bound to app on every access.
     */
    private val einst get() = Einstellungen(app)
    /**
     * A single stub printer per test; it is closed in schliessen before aufraeumen.
     */
    private val drucker = Bondrucker()

    @After fun schliessen() { drucker.schliessen(); aufraeumen() }

    /**
     * Five elements: a bold centred title, a row, a rule, a text and a QR code. Each yields one
     * band in baender, which gives the expected count of 5.
     */
    private val zeilen = """{"type":"text","text":"Musterladen","bold":true,"align":"center"},
        {"type":"row","left":"1 × Kaffee","right":"3,20"},{"type":"line"},{"type":"text","text":"Danke"},
        {"type":"qr","content":"_R1-AT1_K1_7"}"""

    /**
     * Sends a print message for 80 mm paper. html is placed into the JSON string without escaping,
     * so it must not contain quotes or backslashes.
     */
    private fun MainActivity.drucken(lines: String = zeilen, html: String = "") =
        seite("""{"type":"print","paperWidth":80,"html":"$html","lines":[$lines]}""")

    /**
     * Waits until at least i + 1 receipts have arrived; the index follows arrival order.
     */
    private fun bild(i: Int): BufferedImage {
        warteBis { drucker.bons.size > i }
        return ImageIO.read(drucker.bons[i].inputStream())
    }

    /**
     * Passes all RGB pixels of the image to ZXing. decode throws if no QR code is found, which
     * fails the test.
     */
    private fun qr(b: BufferedImage) = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
        RGBLuminanceSource(b.width, b.height, b.getRGB(0, 0, b.width, b.height, null, 0, b.width))))).text

    /** Folgen von Bildzeilen mit schwarzen Punkten (Schriftzeilen, Linie, QR). */
    private fun baender(b: BufferedImage) = (0 until b.height).map { y -> (0 until b.width).any { b.getRGB(it, y) and 0xFFFFFF == 0 } }
        .zipWithNext().count { (vor, jetzt) -> !vor && jetzt }

    /** Der Vorschau-Dialog (Hilfe.dialog liest Einträge, die er nicht hat). */
    private fun vorschau(): AlertDialog {
        // Polls until the latest alert dialog is showing and titled "Vorschau", then returns that
        // dialog.
        warteBis { ShadowAlertDialog.getLatestAlertDialog()?.run { isShowing && shadowOf(this).title == "Vorschau" } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * The network printer address is written as host:port on localhost.
     */
    private fun netzwerk(port: Int) { einst.druckerArt = "netzwerk"; einst.druckerAdresse = "127.0.0.1:$port" }

    @Test
    fun seiteDrucktUndOeffnetLade() {
        // lauschen returns the port the stub printer listens on.
        netzwerk(drucker.lauschen())
        val a = kasseStarten()
        a.drucken()
        val bon = bild(0)
        // For the message's 80 mm paper the image is 576 dots wide.
        assertEquals(576, bon.width)
        assertEquals("_R1-AT1_K1_7", qr(bon))
        assertEquals(5, baender(bon))
        // A drawer message must make exactly one kick reach the printer.
        a.seite("""{"type":"drawer"}""")
        warteBis { drucker.ladeStoesse == 1 }
        // The menu's test print carries a QR code whose text begins with "Testdruck".
        a.menue("Testdruck")
        assertTrue(qr(bild(1)).startsWith("Testdruck"))
    }

    @Test
    fun vorschauDrucktErstNachBestaetigung() {
        netzwerk(drucker.lauschen())
        einst.vorschau = true
        einst.papier = 58
        val a = kasseStarten()
        a.drucken()
        vorschau().knopf(AlertDialog.BUTTON_NEGATIVE)
        a.drucken()
        vorschau().knopf()
        // The message still says paperWidth 80, yet the image is 384 dots wide, so the paper
        // setting of 58 wins.
        assertEquals(384, bild(0).width)
        // A short pause shows that the declined first preview does not print later; only the
        // confirmed receipt arrives.
        Thread.sleep(300)
        assertEquals(1, drucker.bons.size)
    }

    @Test
    fun ohneBondruckerGehtHtmlAnSystemdruckSonstFehler() {
        val a = kasseStarten()
        // Reads MainActivity's private field drucker by reflection in order to wrap its
        // systemDruck callback.
        val d = MainActivity::class.java.getDeclaredField("drucker").apply { isAccessible = true }.get(a) as Drucker
        val html = java.util.concurrent.CopyOnWriteArrayList<String>()
        val weiter = d.systemDruck
        // Records every HTML string handed to system print, then calls the previous handler.
        d.systemDruck = { html += it; weiter(it) }
        a.drucken(html = "<p>Bon 1</p>")
        warteBis { html == listOf("<p>Bon 1</p>") }
        // With no receipt printer set up, a drawer command fails and the status line says so.
        a.seite("""{"type":"drawer"}""")
        warteBis { "Kein Bondrucker" in a.statusZeile }
        // Opens a server socket on a free port and closes it at once, leaving a port on which
        // nothing listens.
        val zu = ServerSocket(0).use { it.localPort }
        netzwerk(zu)
        // With a network printer set but no lines, the HTML still goes to system print.
        a.drucken(lines = "", html = "<p>Bon 2</p>")
        warteBis { html.size == 2 }
        // With lines, printing to the closed port fails and reports the address in the status
        // line.
        a.drucken()
        warteBis { "Netzwerkdrucker 127.0.0.1:$zu nicht erreichbar" in a.statusZeile }
        // The bar's second child shows the error in red, rgb 185, 28, 28.
        assertEquals(Color.rgb(185, 28, 28), (a.leiste.getChildAt(1) as TextView).currentTextColor)
    }

    @Test
    fun usbBluetoothUndSunmiErreichenDrucker() {
        // anstecken presents the stub as a USB printer.
        drucker.anstecken()
        einst.druckerArt = "usb"
        val a = kasseStarten()
        a.drucken()
        assertEquals("_R1-AT1_K1_7", qr(bild(0)))
        drucker.koppeln("AA:BB:CC:DD:EE:01", "BT-Drucker")
        einst.druckerArt = "bluetooth"; einst.druckerAdresse = "AA:BB:CC:DD:EE:01"
        a.drucken()
        assertEquals("_R1-AT1_K1_7", qr(bild(1)))
        // A second device named InnerPrinter is paired before switching to Sunmi mode; a third
        // receipt must arrive.
        drucker.koppeln("00:11:22:33:44:55", "InnerPrinter")
        einst.druckerArt = "sunmi"
        a.drucken()
        assertEquals("_R1-AT1_K1_7", qr(bild(2)))
    }
}
