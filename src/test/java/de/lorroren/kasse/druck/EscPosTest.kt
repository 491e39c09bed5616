/*
 * Checks the ESC/POS byte stream EscPos.daten builds from bitmaps, and the black-and-white
 * dithering of EscPos.rastern. bild makes a bitmap filled with one colour, and b turns int
 * literals into bytes so that values above 127 can be written.
 */
package de.lorroren.kasse.druck

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EscPosTest {
    private fun bild(w: Int, h: Int, farbe: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(farbe) }

    private fun b(vararg x: Int) = ByteArray(x.size) { x[it].toByte() }

    @Test
    fun rasterKopfUndBits() {
        // 10 × 130 Punkte: 2 Bytes je Zeile, Blöcke zu 128 und 2 Zeilen
        val bon = bild(10, 130, Color.WHITE)
        // Row 0 has black dots at x = 0 and x = 9, which give bytes 0x80 and 0x40. Row 129 has one
        // at x = 1, which gives 0x40 in the second block.
        bon.setPixel(0, 0, Color.BLACK); bon.setPixel(9, 0, Color.BLACK); bon.setPixel(1, 129, Color.BLACK)
        val d = EscPos.daten(listOf(bon), schneiden = true)
        assertArrayEquals(b(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 128, 0, 0x80, 0x40), d.copyOf(12))
        // The second block starts after 2 start bytes, an 8-byte header and 128 rows of 2 bytes:
        // 266.
        val zweiter = 2 + 8 + 128 * 2
        assertArrayEquals(b(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0), d.copyOfRange(zweiter, zweiter + 8))
        assertArrayEquals(b(0x40, 0, 0x1B, 0x64, 4, 0x1D, 0x56, 1), d.copyOfRange(d.size - 8, d.size))
        // After the second header come 2 rows of 2 bytes, then the trailing feed and cut commands.
        assertEquals(zweiter + 8 + 4 + 6, d.size)
        val ohne = EscPos.daten(listOf(bon), schneiden = false)
        // Without cutting, the stream ends with the same three bytes that come before the cut
        // command in the stream above.
        assertArrayEquals(b(0x1B, 0x64, 4), ohne.copyOfRange(ohne.size - 3, ohne.size))
    }

    @Test
    fun dithering() {
        fun schwarz(b: Bitmap) = (0 until b.width * b.height).count { b.getPixel(it % b.width, it / b.width) == Color.BLACK }
        val grau = EscPos.rastern(bild(32, 32, Color.rgb(128, 128, 128)))
        // Mid grey on 32 × 32 = 1024 dots must come out roughly half black; the range 400..624
        // allows for the spread of dithering.
        assertTrue(schwarz(grau).toString(), schwarz(grau) in 400..624)
        // Transparent dots stay white, and a black 8 × 8 bitmap keeps all 64 dots black.
        assertEquals(0, schwarz(EscPos.rastern(bild(8, 8, Color.TRANSPARENT))))
        assertEquals(64, schwarz(EscPos.rastern(bild(8, 8, Color.BLACK))))
    }
}
