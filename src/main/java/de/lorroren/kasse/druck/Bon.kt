/*
 * Turns a JSON array of print lines into one bitmap per receipt, with receipts separated by "cut"
 * entries. Each line becomes a Teil, which is a fixed height plus a drawing callback. bilder
 * collects Teile per receipt, and zusammensetzen stacks them top to bottom on a white canvas. Text
 * paints are sized so the column count fills the paper width. Logos are loaded, scaled and
 * dithered via EscPos.rastern, and QR codes are rasterised with ZXing. A logo or QR code that
 * fails is silently left out.
 */
package de.lorroren.kasse.druck

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import de.lorroren.kasse.rksv.B64

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rendert ein Array von Druck-Zeilen zu einer oder mehreren Bitmaps -- eine pro durch "cut"
 * getrennten Bon. Gezeichnet wird mit Monospace-Schrift in einem festen Spalten-Raster der
 * Papierbreite (58 mm: 384 Punkte / 32 Spalten, sonst 576 Punkte / 48 Spalten).
 *
 * @param server Basisadresse für relative "logo"-Pfade.
 */
class Bon(private val papierMm: Int, private val server: String) {
    val breite = if (papierMm == 58) 384 else 576
    private val spalten = if (papierMm == 58) 32 else 48
    private val rand = 4

    /**
     * hoehe is fixed when the part is built, because zusammensetzen needs the total height before
     * it draws anything.
     */
    private abstract class Teil(val hoehe: Int) {
        abstract fun zeichnen(c: Canvas, y: Int)
    }

    private val normal = paint(false)
    private val fett = paint(true)

    /**
     * The width of "0" is measured at size 20 and the size is then scaled linearly so that spalten
     * monospace characters fill the inner width. For 58 mm that is (384 − 8) / 32 = 11.75 px per
     * column, so if "0" measures 12 px the size becomes 11.75 · 20 / 12 ≈ 19.6.
     */
    private fun paint(fett: Boolean) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, if (fett) Typeface.BOLD else Typeface.NORMAL)
        color = Color.BLACK
        textSize = 20f
        val breit = measureText("0")
        textSize = (breite - rand * 2).toFloat() / spalten * 20f / breit
    }

    /** Eine Bitmap pro Bon aus einer Liste von Druck-Zeilen. */
    fun bilder(zeilen: JSONArray): List<Bitmap> {
        val ergebnis = ArrayList<Bitmap>()
        var aktuell = ArrayList<Teil>()
        // Ends the current receipt; a receipt with no parts yields no bitmap, so consecutive or
        // leading cuts produce no blank images.
        fun schliessen() {
            if (aktuell.isNotEmpty()) ergebnis.add(zusammensetzen(aktuell))
            aktuell = ArrayList()
        }
        for (i in 0 until zeilen.length()) {
            // Entries that are not objects, and unknown types, are skipped without error.
            val l = zeilen.optJSONObject(i) ?: continue
            when (l.optString("type")) {
                "cut" -> schliessen()
                "line" -> aktuell.add(linie())
                "feed" -> repeat(max(1, l.optInt("lines", 1))) { aktuell.add(abstand(10)) }
                "row" -> aktuell.add(zeile(l))
                "text" -> aktuell.add(text(l))
                "logo" -> logo(l.optString("url"))?.let { aktuell.add(bild(it)) }
                "qr" -> qr(l.optString("content"))?.let { aktuell.add(bild(it)) }
            }
        }
        // Parts after the last cut still form a final receipt.
        schliessen()
        return ergebnis
    }

    private fun zusammensetzen(teile: List<Teil>): Bitmap {
        // rand is added above and below; y starts at rand and each part moves it down by its own
        // height.
        val hoehe = teile.sumOf { it.hoehe } + 2 * rand
        val b = Bitmap.createBitmap(breite, max(1, hoehe), Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // An explicit white background, so unpainted areas do not print.
        c.drawColor(Color.WHITE)
        var y = rand
        for (t in teile) { t.zeichnen(c, y); y += t.hoehe }
        return b
    }

    private fun schrift(l: JSONObject): Paint =
        Paint(if (l.optBoolean("bold")) fett else normal).apply {
            if (l.optInt("size", 1) == 2) textSize *= 1.45f
        }

    /** Zeilenabstand: Schrift-Zeilenabstand plus 8 %. */
    private fun zeilenhoehe(p: Paint): Int = (p.fontSpacing * 1.08f).toInt()

    /** Text umbrechen -- wo möglich nach Wörtern, sonst mittenrein. */
    private fun umbrechen(s: String, p: Paint, max: Float): List<String> {
        val zeilen = ArrayList<String>()
        for (absatz in s.split('\n')) {
            // An empty paragraph still takes one line, so blank lines keep their height.
            if (absatz.isEmpty()) { zeilen.add(""); continue }
            var rest = absatz
            while (rest.isNotEmpty()) {
                var n = p.breakText(rest, true, max, null)
                // Forces at least one character per pass, so a glyph wider than max cannot loop
                // forever.
                if (n <= 0) n = 1
                if (n < rest.length) {
                    // Moves the break back to the last space at or before n. For example, "Apfel
                    // Birne" with room for 8 characters breaks at the space at 5, giving "Apfel",
                    // and "Birne" continues on the next line.
                    val leer = rest.lastIndexOf(' ', n)
                    if (leer > 0) n = leer
                }
                zeilen.add(rest.substring(0, n).trimEnd())
                rest = rest.substring(n).trimStart()
            }
        }
        return zeilen
    }

    private fun text(l: JSONObject): Teil {
        val p = schrift(l)
        val zeilen = umbrechen(l.optString("text"), p, (breite - 2 * rand).toFloat())
        val abstand = zeilenhoehe(p)
        val ausrichtung = l.optString("align", "left")
        return object : Teil(abstand * zeilen.size) {
            override fun zeichnen(c: Canvas, y: Int) {
                zeilen.forEachIndexed { i, s ->
                    val breit = p.measureText(s)
                    val ab = when (ausrichtung) {
                        "center" -> (breite - breit) / 2
                        "right" -> breite - rand - breit
                        else -> rand.toFloat()
                    }
                    // ascent is negative, so subtracting it puts the top of the glyphs at the
                    // row's y.
                    c.drawText(s, ab, y + i * abstand - p.ascent(), p)
                }
            }
        }
    }

    /** row: linker Text darf umbrechen, der rechte Wert steht rechtsbündig auf der letzten Zeile
     *  des linken Textes. */
    private fun zeile(l: JSONObject): Teil {
        val p = schrift(l)
        val rechts = l.optString("right")
        val breitR = p.measureText(rechts)
        val breitSp = p.measureText(" ")
        val links = l.optString("left")
        // The left text gets the width left after the right value plus one space, but never less
        // than a third of the paper width.
        val zeilen = umbrechen(
            links, p,
            (breite - 2 * rand - breitR - breitSp).coerceAtLeast(breite / 3f)
        )
        val abstand = zeilenhoehe(p)
        return object : Teil(abstand * max(1, zeilen.size)) {
            override fun zeichnen(c: Canvas, y: Int) {
                zeilen.forEachIndexed { i, s ->
                    c.drawText(s, rand.toFloat(), y + i * abstand - p.ascent(), p)
                }
                if (rechts.isNotEmpty())
                    // The right value shares the baseline of the last left line.
                    c.drawText(rechts, breite - rand - breitR, y + (max(1, zeilen.size) - 1) * abstand - p.ascent(), p)
            }
        }
    }

    private fun linie(): Teil {
        val h = 14
        return object : Teil(h) {
            override fun zeichnen(c: Canvas, y: Int) {
                val p = Paint().apply { color = Color.BLACK; strokeWidth = 2f }
                var x = rand.toFloat()
                // Draws 6 px dashes every 10 px at mid height, with the last dash clipped at the
                // right margin. On 58 mm they start at 4, 14, … 374, and the last one runs to 380.
                while (x < breite - rand) {
                    c.drawLine(x, (y + h / 2).toFloat(), minOf(x + 6f, (breite - rand).toFloat()), (y + h / 2).toFloat(), p)
                    x += 10f
                }
            }
        }
    }

    private fun abstand(h: Int) = object : Teil(h) {
        override fun zeichnen(c: Canvas, y: Int) {}
    }

    private fun bild(b: Bitmap): Teil {
        // 3 px of space above and below the image; it is drawn horizontally centred.
        val h = b.height + 6
        return object : Teil(h) {
            override fun zeichnen(c: Canvas, y: Int) {
                c.drawBitmap(b, ((breite - b.width) / 2).toFloat(), (y + 3).toFloat(), null)
            }
        }
    }

    /** Inhalt als QR-Code rastern (ohne Rand, Fehlerkorrektur L). */
    private fun qr(inhalt: String): Bitmap? {
        if (inhalt.isEmpty()) return null
        return try {
            // With width and height 0, ZXing returns the matrix at one pixel per module.
            val matrix = QRCodeWriter().encode(
                inhalt, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L),
            )
            // Whole-number module size within 256 px and the inner width. For example, 25 modules
            // on 58 mm give 256 / 25 = 10, so the code is 250 px.
            val m = max(1, minOf(256, breite - 2 * rand) / matrix.width)
            val b = Bitmap.createBitmap(matrix.width * m, matrix.width * m, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.WHITE)
            val c = Canvas(b)
            val p = Paint().apply { color = Color.BLACK }
            for (y in 0 until matrix.height)
                for (x in 0 until matrix.width)
                    if (matrix.get(x, y)) c.drawRect((x * m).toFloat(), (y * m).toFloat(),
                        ((x + 1) * m).toFloat(), ((y + 1) * m).toFloat(), p)
            b
        } catch (e: Exception) { null }
    }

    /** Logo laden (absolute URL, Pfad relativ zum Server oder data:-base64), verkleinern und
     * per Dithering schwarz/weiß rastern. */
    private fun logo(url: String): Bitmap? {
        if (url.isEmpty()) return null
        val daten = try {
            // "http…" is used as-is, "data:" is decoded inline, and anything else is joined to
            // server with exactly one slash between them.
            val adresse = when {
                url.startsWith("http") -> url
                url.startsWith("data:") -> null
                else -> "${server.trimEnd('/')}/${url.trimStart('/')}"
            }
            if (adresse == null) {
                // Without a "base64," marker there is no data, so logo returns null at once.
                val b64 = url.substringAfter("base64,", "").ifEmpty { return null }
                B64.decode(b64)
            } else {
                val con = (URL(adresse).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4000; readTimeout = 6000
                }
                try { con.inputStream.use { it.readBytes() } } finally { con.disconnect() }
            }
        } catch (e: Exception) { return null }
        return try {
            val quelle = BitmapFactory.decodeByteArray(daten, 0, daten.size) ?: return null
            val grenze = minOf(breite - 2 * rand, 320)
            // Never enlarges the image; it is capped at min(inner width, 320) wide and 160 high.
            // For example, 640×200 on 80 mm gives f = min(0.5, 0.8, 1) = 0.5, so 320×100.
            val f = minOf(grenze.toFloat() / quelle.width, 160f / quelle.height, 1f)
            val skaliert = Bitmap.createScaledBitmap(
                quelle, max(1, (quelle.width * f).toInt()), max(1, (quelle.height * f).toInt()), true
            )
            EscPos.rastern(skaliert)
        } catch (e: Exception) { null }
    }
}
