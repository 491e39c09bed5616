package de.lorroren.kasse.app

import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import de.lorroren.kasse.rksv.B64
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.stubs.Signaturkarten
import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf

/** Hilfen der Tests zu Status, Brücke, Offline-Verkauf, Signaturdienst, Wartung, Ausfall und Menü. */

/** Lässt die Uhr des Hauptloopers sekundenweise laufen (Takt der Statusleiste), bis [bedingung] gilt. */
fun takt(ms: Long = 15_000, bedingung: () -> Boolean) =
    warteBis(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(90); bedingung() }

val MainActivity.statusFarbe get() = (leiste.getChildAt(1) as TextView).currentTextColor
val ROT = Color.rgb(185, 28, 28)
val ORANGE = Color.rgb(194, 65, 12)
val GRUEN = Color.rgb(22, 101, 52)

/** Das letzte Skript in der Seite dieser Kasse (zurückgelassene Kassen anderer Tests melden sich auch). */
val MainActivity.letztesSkript: String get() = shadowOf(webView).lastEvaluatedJavascript

/** Die letzte Nachricht dieser Kasse an ihre Seite. */
val MainActivity.letzteNachricht get() =
    JSONObject(JSONTokener(letztesSkript.substringAfter("window.__sfEmpfang(").removeSuffix(")")).nextValue() as String)

/** Eine Nachricht `offline-sale` der Seite mit den Bruttobeträgen je Steuersatz. */
fun verkauf(id: String, summe: Long, vararg saetze: Pair<String, Long>) = JSONObject().put("type", "offline-sale").put("id", id)
    .put("order", JSONObject().put("total_cents", summe).put("tax_breakdown", JSONObject().apply {
        saetze.forEach { (satz, cent) -> put(satz, JSONObject().put("gross", cent)) }
    })).toString()

/** Wartet auf die Antwort der Kasse zur Nachricht [id]. */
fun antwort(id: String): JSONObject {
    warteBis { seitenAntworten().any { it.optString("id") == id } }
    return seitenAntworten().last { it.optString("id") == id }
}

fun pinEingeben() = dialog("PIN der A-Trust").eingeben(Signaturkarten.A.pin)

/** Legt einen mit einem nicht erreichbaren Server gekoppelten Stand ab, bevor die Kasse startet. */
fun standAblegen(block: Kassenstand.() -> Unit) = KassenAblage(app).speichern(Kassenstand().apply {
    server = "http://127.0.0.1:9"; geheimnis = "g"; kassenId = "K1"; aesSchluessel = B64.encode(ByteArray(32))
    block()
})

/** Gestartete Kasse mit Karte A: 3 Belege, der letzte eben erst. */
fun Kassenstand.gestartet() {
    zertSerie = Signaturkarten.A.serie; zertifikat = B64.encode(Signaturkarten.A.zertifikat)
    nummer = 3; letzterJws = "a.b.c"; letzteZeit = LocalDateTime.now().withNano(0).toString()
}
