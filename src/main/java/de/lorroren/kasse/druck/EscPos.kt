package de.lorroren.kasse.druck

import android.graphics.Bitmap
import android.graphics.Color

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Baut ESC/POS-Rasterdaten aus fertig gerenderten Bon-Bitmaps.
 */
object EscPos {

    /** Helligkeitsschwelle (0-255): darunter druckt der Punkt. */
    private const val SCHWELLE = 150

    /** Kassenlade öffnen: ESC p, Anschluss 0, 25 × 2 ms an, 250 × 2 ms aus. */
    val LADE = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    /** ESC @: Drucker zurücksetzen. */
    private val INIT = byteArrayOf(0x1B, 0x40)

    /** ESC d 4: vier Zeilen Vorschub nach jedem Bon, damit das Ende über die Abrisskante kommt. */
    private val VORSCHUB = byteArrayOf(0x1B, 0x64, 4)

    /** GS V 1: Teilschnitt (ein Steg hält den Bon). */
    private val SCHNITT = byteArrayOf(0x1D, 0x56, 1)

    /**
     * Bild per Floyd-Steinberg-Dithering in ein reines Schwarz/Weiß-Bild wandeln.
     */
    fun rastern(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val px = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        val grau = FloatArray(px.size) { i -> grau(px[i]).toFloat() }
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val alt = grau[i]
            val neu = if (alt < 128f) 0f else 255f
            px[i] = if (neu == 0f) Color.BLACK else Color.WHITE
            val fehler = alt - neu
            if (x + 1 < w) grau[i + 1] += fehler * 7 / 16
            if (y + 1 < h) {
                if (x > 0) grau[i + w - 1] += fehler * 3 / 16
                grau[i + w] += fehler * 5 / 16
                if (x + 1 < w) grau[i + w + 1] += fehler * 1 / 16
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Graustufe 0..255; Transparenz zählt als Weiß. */
    private fun grau(c: Int): Int {
        val gew = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000
        val a = Color.alpha(c)
        return 255 - (255 - gew) * a / 255
    }

    /** Druckdaten für alle Bons, auf Wunsch mit Schnitt nach jedem Bon. */
    @Throws(IOException::class)
    fun daten(bons: List<Bitmap>, schneiden: Boolean = true): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(INIT)
        for (b in bons) {
            raster(o, b)
            o.write(VORSCHUB)
            if (schneiden) o.write(SCHNITT)
        }
        return o.toByteArray()
    }

    /** Bild in Blöcken von höchstens 128 Zeilen ausgeben; ein Bit je Bildpunkt, gesetzt wenn
     * dunkler als [SCHWELLE]. Kopf je Block: GS v 0, Modus 0, Bytes je Zeile und Zeilen
     * (je zwei Bytes, niederwertiges zuerst). */
    private fun raster(o: ByteArrayOutputStream, b: Bitmap) {
        val w = b.width
        val breite = (w + 7) / 8
        val zeile = IntArray(w)
        var y = 0
        while (y < b.height) {
            val n = minOf(128, b.height - y)
            o.write(byteArrayOf(0x1D, 0x76, 0x30, 0, (breite and 0xFF).toByte(), (breite shr 8).toByte(),
                (n and 0xFF).toByte(), (n shr 8).toByte()))
            for (yy in y until y + n) {
                b.getPixels(zeile, 0, w, 0, yy, w, 1)
                val daten = ByteArray(breite)
                for (x in 0 until w) if (grau(zeile[x]) < SCHWELLE)
                    daten[x shr 3] = (daten[x shr 3].toInt() or (0x80 shr (x and 7))).toByte()
                o.write(daten)
            }
            y += n
        }
    }
}
