/*
 * Wraps each of the register's AlertDialogs in a suspend function that switches to the main
 * thread, shows the dialog and resumes the caller when the dialog is dismissed, however that
 * happens. Buttons only record an answer through a setter, and the dismiss listener delivers it. A
 * tap outside therefore returns the preset default. A cancelled caller hands the shown dialog to
 * DialogSchliessen. warten differs: it keeps a non-cancellable notice up while the block runs on
 * the IO dispatcher and dismisses it in every case.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Dialoge der Kasse als suspend-Funktionen: jeder zeigt einen AlertDialog auf dem UI-Thread und
 * kehrt mit der Antwort zurück, sobald er geschlossen ist (auch beim Wegtippen).
 */
class Dialoge(private val a: Activity) {

    /** Zeigt den Dialog; [setzen] hält die Antwort fest, die beim Schließen zurückkommt. */
    private suspend fun <T> zeigen(vorgabe: T, bauen: AlertDialog.Builder.(setzen: (T) -> Unit) -> Unit): T =
        withContext(Dispatchers.Main) {
            // Suspends until the dismiss listener resumes k; the isActive check stops a dismissal
            // after cancellation from resuming a second time.
            suspendCancellableCoroutine { k ->
                var ergebnis = vorgabe
                // The setter given to bauen overwrites ergebnis, which starts as vorgabe; in
                // frage, for example, the ja button stores true, while Abbrechen or a tap outside
                // leaves false.
                val d = AlertDialog.Builder(a).apply { bauen { ergebnis = it } }
                    .setOnDismissListener { if (k.isActive) k.resume(ergebnis) }.show()
                // Registered after show(), so the cancellation handler receives the dialog
                // actually on screen.
                k.invokeOnCancellation(DialogSchliessen(d))
            }
        }

    /**
     * OK has no listener; the dismissal alone returns Unit.
     */
    suspend fun meldung(text: String) =
        zeigen(Unit) { setMessage(text).setPositiveButton("OK", null) }

    suspend fun frage(text: String, ja: String, nein: String = "Abbrechen"): Boolean =
        zeigen(false) { setzen -> setMessage(text).setPositiveButton(ja) { _, _ -> setzen(true) }.setNegativeButton(nein, null) }

    /** Index des gewählten Eintrags, -1 beim Wegtippen. */
    suspend fun auswahl(titel: String, eintraege: List<String>): Int =
        zeigen(-1) { setzen -> setTitle(titel).setItems(eintraege.toTypedArray()) { _, i -> setzen(i) } }

    /** Text aus einem Eingabefeld, null beim Abbrechen. */
    private suspend fun eingabe(text: String, art: Int, knopf: String): String? = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { k ->
            val feld = EditText(a).apply { inputType = art }
            // Starts as null and is shared by DialogKlick, which also gets the field, and
            // DialogErgebnis, which also gets k.
            val ergebnis = Ref.ObjectRef<String?>()
            val d = AlertDialog.Builder(a).setMessage(text).setView(feld)
                .setPositiveButton(knopf, DialogKlick(ergebnis, feld)).setNegativeButton("Abbrechen", null)
                .setOnDismissListener(DialogErgebnis(k, ergebnis)).show()
            k.invokeOnCancellation(DialogSchliessen(d))
        }
    }

    /**
     * Numeric password input: the digits are masked and a number keyboard is requested.
     */
    suspend fun pin(text: String): String? =
        eingabe(text, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, "OK")

    /** true nur, wenn genau [erwartet] eingetippt wurde. */
    suspend fun bestaetigen(text: String, erwartet: String, knopf: String): Boolean =
        eingabe(text, InputType.TYPE_CLASS_TEXT, knopf) == erwartet

    /** Werte zum Abschreiben; ein Wert null ist eine Überschrift. */
    suspend fun werteliste(titel: String, text: String, werte: List<Pair<String, String?>>, fuss: String) {
        // Intro, blank line, then each value indented under "name:" and each heading set off by
        // blank lines, then the footer; ("Kasse", null), ("ID", "K1") gives "\nKasse\n" then
        // "ID:\n  K1\n".
        val inhalt = buildString {
            append(text).append("\n\n")
            for ((name, wert) in werte) append(if (wert == null) "\n$name\n" else "$name:\n  $wert\n")
            append('\n').append(fuss)
        }
        zeigen(Unit) {
            // Selectable text lets values be copied, and the ScrollView keeps long lists
            // reachable.
            val feld = TextView(a).apply { this.text = inhalt; setTextIsSelectable(true); setPadding(48, 24, 48, 0) }
            setTitle(titel).setView(ScrollView(a).apply { addView(feld) }).setPositiveButton("OK", null)
        }
    }

    /** Die Bon-Bilder zeigen: true = drucken. */
    suspend fun vorschau(bilder: List<Bitmap>): Boolean = zeigen(false) { setzen ->
        val liste = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // adjustViewBounds keeps each receipt bitmap's aspect ratio when it is scaled.
            bilder.forEach { b -> addView(ImageView(a).apply { setImageBitmap(b); adjustViewBounds = true }) }
        }
        setTitle("Vorschau").setView(ScrollView(a).apply { addView(liste) })
            .setPositiveButton("Drucken") { _, _ -> setzen(true) }.setNegativeButton("Abbrechen", null)
    }

    /** Zeigt einen nicht abbrechbaren Wartedialog, solange [block] im Hintergrund läuft. */
    suspend fun <T> warten(text: String = "Bitte warten …", block: suspend () -> T): T {
        // Not cancellable, so back or an outside tap cannot close it; only the finally block does.
        val d = withContext(Dispatchers.Main) { AlertDialog.Builder(a).setMessage(text).setCancelable(false).show() }
        try {
            // The result or exception of block reaches the caller after the notice is closed.
            return withContext(Dispatchers.IO) { block() }
        } finally {
            // NonCancellable lets the dismissal still run on the main thread when the caller was
            // cancelled.
            withContext(Dispatchers.Main + NonCancellable) { d.dismiss() }
        }
    }
}
