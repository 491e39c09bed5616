/*
 * Drives the app's update flow against a stub Kassenserver. A published version is found either by
 * a manual search or by a timer, downloaded into the cache folder "update", offered in a dialog
 * and passed to the system package installer, whose result reaches InstallEmpfaenger and then the
 * log file. Each test instance gets its own server, and aufraeumen runs after every test. The last
 * test calls Updater.neuer and Updater.signaturGueltig directly, using a hash and signature read
 * from the server's version.json.
 */
package de.lorroren.kasse.app

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller.EXTRA_STATUS
import android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE
import android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT
import android.os.Looper
import android.provider.Settings
import de.lorroren.kasse.stubs.Kassenserver
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server and published
     * versions do not carry over.
     */
    private val server = neuerServer()
    /**
     * A 10,000-byte payload made of "PK" repeated 5000 times stands in as the APK; after download
     * its bytes are compared one by one.
     */
    private val paket = "PK".repeat(5000).toByteArray()
    /**
     * This is a getter, so it resolves app again on each access rather than once at construction.
     */
    private val ordner get() = File(app.cacheDir, "update")
    /**
     * The log file is read again on every access, so a warteBis condition sees lines written after
     * it started waiting.
     */
    private val protokoll get() = File(app.filesDir, "protokoll.txt").readText()

    @After fun ende() = aufraeumen()

    @Test
    fun vonHandGefundenGeladenAngebotenUndInstalliert() {
        server.updateBereitstellen("1.2.0", paket, "Schneller")
        val a = kasseStarten(server.adresse)
        a.menue("Nach Updates suchen")
        // Declining the offer with the negative button must still leave the downloaded package in
        // the cache, as the next line checks.
        dialog("Update 1.2.0 installieren?\n\nNeu: Schneller").knopf(BUTTON_NEGATIVE)
        assertArrayEquals(paket, File(ordner, "kasse-1.2.0.apk").readBytes())

        // The menu entry names the version that is ready, so the app keeps track of the package
        // after the offer was declined.
        a.menue("Update 1.2.0 jetzt installieren")
        dialog("Update 1.2.0 installieren?").knopf()
        // The app is not yet allowed to install unknown apps, so confirming opens a second dialog
        // that sends the user to the system setting for this package.
        dialog("erlauben").knopf()
        val erlaubnis = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", erlaubnis.action to erlaubnis.dataString)

        // Granting the permission in the shadow package manager lets the next attempt reach the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.menue("Update 1.2.0 jetzt installieren")
        dialog("Update 1.2.0 installieren?").knopf()
        // Robolectric meldet eine übergebene Sitzung an ihren Empfänger, den InstallEmpfaenger.
        warteBis { shadowOf(app).broadcastIntents.any { it.component?.className == Updater.InstallEmpfaenger::class.java.name } }
        // Exactly one installer session must exist; its id is used as the request code of the
        // app's pending broadcast.
        val id = app.packageManager.packageInstaller.allSessions.single().sessionId
        // With FLAG_NO_CREATE the call returns only a PendingIntent the app already created for
        // this id and receiver. Sending it with a conflict status and a message imitates a report
        // from the installer.
        PendingIntent.getBroadcast(app, id, Intent(app, Updater.InstallEmpfaenger::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(EXTRA_STATUS, STATUS_FAILURE_CONFLICT).putExtra(EXTRA_STATUS_MESSAGE, "Konflikt"))
        // The receiver must turn the failure status into a log line that carries the installer's
        // message.
        warteBis { "Update nicht installiert: Konflikt" in protokoll }
    }

    /**
     * idleFor moves the main looper's clock forward, so the automatic checks run without real
     * waiting.
     */
    @Test @Config(instrumentedPackages = ["de.lorroren.kasse.app.MainActivity"])   // Uhr der Kasse = Uhr des Loopers
    fun automatisch20SekundenNachDemStartUndDann6Stuendlich() {
        server.updateBereitstellen("1.0.1", paket)
        val a = kasseStarten(server.adresse)
        // Twenty-one seconds is one second past the 20-second start delay in the test name, so the
        // first automatic check is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        warteBis { "Update 1.0.1 ist bereit" in a.statusZeile }
        // A newer version is published while the app keeps running; only the 6-hour repeat can
        // find it.
        server.updateBereitstellen("1.0.2", paket)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6))
        warteBis { "Update 1.0.2 ist bereit" in a.statusZeile }
        a.menue("Update 1.0.2 jetzt installieren")
        // The test only checks that the install dialog opens; it presses no button.
        dialog("Update 1.0.2 installieren?")
    }

    @Test
    fun gleicheVersionFalscheSignaturUndFalschesPaketBleibenLiegen() {
        val a = kasseStarten(server.adresse)
        fun suchen(text: String) { a.menue("Nach Updates suchen"); dialog(text).knopf() }
        // A version equal to the installed one is reported as current, and the message shows
        // 1.0.0.
        server.updateBereitstellen("1.0.0", paket)
        suchen("Sie verwenden die aktuelle Version (1.0.0)")
        // An older version is also reported as current, even though its signature is wrong.
        server.updateBereitstellen("0.9.9", paket, signaturFalsch = true)
        suchen("aktuelle Version")
        server.updateBereitstellen("2.0", paket, signaturFalsch = true)
        suchen("Update 2.0 ist nicht von")
        server.updateBereitstellen("2.0", paket, paketFalsch = true)
        suchen("Update 2.0 wurde fehlerhaft übertragen")
        // None of the rejected packages may stay in the update folder.
        assertEquals(0, ordner.list()!!.size)
        // The first button in the bar opens a dialog that must not offer to install anything.
        a.leiste.getChildAt(0).performClick()
        assertFalse(inhalt(dialog("Nach Updates suchen")).contains("jetzt installieren"))
    }

    @Test
    fun versionenUndSignaturRegeln() {
        // Each part is compared as a number. So 1.0.10 beats 1.0.9 even though it sorts lower as
        // text, and 2 beats 1.9.9 despite having fewer parts. In each pair the reverse comparison
        // must be false.
        for ((k, a) in listOf("1.0.10" to "1.0.9", "1.1" to "1.0.9", "2" to "1.9.9")) {
            assertTrue(Updater.neuer(k, a)); assertFalse(Updater.neuer(a, k))
        }
        // 1.0 and 1.0.0 count as equal, not newer, and a version with a non-numeric suffix is not
        // treated as newer.
        assertFalse(Updater.neuer("1.0", "1.0.0"))
        assertFalse(Updater.neuer("1.1-beta", "1.0"))

        server.updateBereitstellen("1.2.0", paket)
        // The metadata is read straight from the stub server to get a matching hash and signature.
        val j = JSONObject(URL(server.adresse + "/downloads/kasse-android/version.json").readText())
        val sha = j.getString("sha256"); val sig = j.getString("signatur")
        // Case in the hash does not matter. The signature covers both the version (1.2.1 fails)
        // and the hash (a reversed hash fails).
        assertTrue(Updater.signaturGueltig("1.2.0", sha.uppercase(), sig))
        assertFalse(Updater.signaturGueltig("1.2.1", sha, sig))
        assertFalse(Updater.signaturGueltig("1.2.0", sha.reversed(), sig))
        // The optional fourth argument supplies the public key; a key value that holds only an
        // exponent must not verify.
        assertFalse(Updater.signaturGueltig("1.2.0", sha, sig, "<RSAKeyValue><Exponent>AQAB</Exponent></RSAKeyValue>"))
    }
}
