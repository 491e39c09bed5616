package de.lorroren.kasse.druck

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BonTest {
    private val bon = Bon(58, "http://127.0.0.1")

    private fun bilder(vararg z: JSONObject) = bon.bilder(JSONArray(z.toList()))
    private fun text(t: String) = JSONObject().put("type", "text").put("text", t)
    private val cut = JSONObject().put("type", "cut")

    /** Dunkle Punkte im Rechteck [x0, x1) × [y0, y1). */
    private fun dunkel(b: Bitmap, x0: Int, x1: Int, y0: Int, y1: Int) =
        (x0 until x1).sumOf { x -> (y0 until y1).count { y -> Color.red(b.getPixel(x, y)) < 128 } }

    @Test
    fun umbruchZeileUndSchnitt() {
        // 32 Spalten: 12 Wörter zu 5 Zeichen brauchen zwei Zeilen, ein Zeilenumbruch auch
        val eine = bilder(text("kurz")).single().height - 8
        assertEquals(2 * eine, bilder(text("wort ".repeat(12))).single().height - 8)
        assertEquals(2 * eine, bilder(text("a\nb")).single().height - 8)

        // Der Wert steht rechtsbündig auf der letzten Zeile des umbrochenen linken Textes
        val zeile = bilder(JSONObject().put("type", "row").put("left", "posten ".repeat(6)).put("right", "9,99")).single()
        assertEquals(2 * eine, zeile.height - 8)
        val rechts = bon.breite - 60
        assertEquals(0, dunkel(zeile, rechts, bon.breite, 0, 4 + eine))
        assertTrue(dunkel(zeile, rechts, bon.breite, 4 + eine, zeile.height) > 20)
        assertTrue(dunkel(zeile, bon.breite - 14, bon.breite, 4 + eine, zeile.height) > 0)

        // cut trennt die Bons; ein Schnitt ohne Inhalt gibt keinen leeren Bon
        assertEquals(2, bilder(text("a"), cut, text("b"), cut).size)
        assertEquals(1, bilder(cut, text("b")).size)
    }
}
