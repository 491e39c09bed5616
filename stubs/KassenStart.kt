/*
 * Stand-in start (README): the host's part of a till run under Robolectric. Starts the server and
 * card reader stand-ins, points the app's server setting at the server stand-in, launches the real
 * MainActivity, keeps its main looper running for -Dkasse.sekunden seconds (default 30) and prints
 * the status line and the online label whenever they change. Run only by name:
 *   mvn -B -q test -Dtest=KassenStart -Dkasse.sekunden=30
 */
package de.lorroren.kasse.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import de.lorroren.kasse.app.Einstellungen
import de.lorroren.kasse.app.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KassenStart {

    @Test
    fun starten() {
        val app = RuntimeEnvironment.getApplication()
        val server = Kassenserver()
        val leser = Kartenlesegeraet.anstecken(Signaturkarten.A)
        Einstellungen(app).server = server.adresse
        println("Kassenserver ${server.adresse}/pos, Anmelde-Token ${server.token}; Kartenleser mit Karte A (PIN ${leser.karte?.pin})")
        val kasse = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ende = System.currentTimeMillis() + (System.getProperty("kasse.sekunden") ?: "30").toLong() * 1000
        var zuletzt = ""
        try {
            while (System.currentTimeMillis() < ende) {
                // Die Uhr des Hauptloopers läuft mit der echten Zeit mit (Sekundentakt der Statusleiste).
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                val leiste = textfelder(kasse.window.decorView).joinToString("  |  ") { it.text }
                if (leiste != zuletzt) println(leiste)
                zuletzt = leiste
                Thread.sleep(100)
            }
        } finally {
            server.stoppen()
        }
    }

    /** Status- und Online-Anzeige: die Textfelder der Leiste, die keine Knöpfe sind. */
    private fun textfelder(v: View): List<TextView> = when (v) {
        is Button -> emptyList()
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textfelder(v.getChildAt(it)) }
        else -> emptyList()
    }
}
