package de.lorroren.kasse.app

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import de.lorroren.kasse.rksv.B64
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import org.json.JSONObject

/**
 * Prüft, ob auf dem Server eine neuere Version liegt, lädt sie und spielt sie per
 * [PackageInstaller] ein.
 *
 * Die Angaben in `version.json` (Version und Prüfsumme) müssen eine gültige
 * RSA-Signatur tragen ([signaturGueltig]); sonst wird das Paket weder geladen noch
 * eingespielt.
 */
class Updater(private val context: Context) {
    private val ordner = File(context.cacheDir, "update").apply { mkdirs() }

    @Volatile var hinweise: String = ""; private set
    @Volatile var bereitVersion: String? = null; private set
    private val bereit get() = File(ordner, "kasse-$bereitVersion.apk")

    /** Prüft `version.json` am Server. Liefert die neue Version, wenn eine ansteht —
     *  das Paket ist dann vollständig geladen UND gegen die signierte Prüfsumme
     *  geprüft, bereit zum Einspielen. Wirft bei Netz- oder Prüffehler. */
    fun suchen(server: String): String? {
        val basis = server.trimEnd('/') + "/downloads/kasse-android/"
        val j = JSONObject(lesen(basis + "version.json"))
        val version = j.getString("version")
        val sha = j.getString("sha256")
        if (!neuer(version, Companion.version)) return null
        val signatur = j.getString("signatur")
        if (!signaturGueltig(version, sha, signatur))
            throw SecurityException(
                "Update $version ist nicht von Musterwerk signiert und wird nicht installiert."
            )
        hinweise = j.optString("hinweise")

        // Schon geladen?
        val zielDatei = File(ordner, "kasse-$version.apk")
        if (zielDatei.exists() && sha256Hex(zielDatei) == sha.lowercase()) {
            bereitVersion = version; return version
        }
        // Laden und gegen die Server-Prüfsumme halten. Kommt ein gekipptes Paket vom
        // Server, wird es nicht aufbewahrt: Es darf nicht bis zum Einspielen liegen.
        val tmp = File(ordner, "laden.tmp")
        val url = URL(basis + Uri.encode(j.getString("datei")))
        val verb = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 60000
        }
        try { verb.inputStream.use { s -> tmp.outputStream().use { s.copyTo(it) } } }
        finally { verb.disconnect() }
        if (sha256Hex(tmp) != sha.lowercase()) {
            tmp.delete()
            throw SecurityException("Update $version wurde fehlerhaft übertragen.")
        }
        // Alte Pakete wegräumen, dann dieses bereitstellen.
        ordner.listFiles()?.filter { it.name.endsWith(".apk") }?.forEach { it.delete() }
        tmp.renameTo(zielDatei)
        bereitVersion = version
        return version
    }

    @Throws(IOException::class)
    private fun lesen(url: String): String {
        val verb = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 20000
            setRequestProperty("Cache-Control", "no-cache")   // nicht die alte version.json sehen
        }
        try {
            if (verb.responseCode != 200)
                throw IOException("Server antwortet mit ${verb.responseCode}.")
            return verb.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally { verb.disconnect() }
    }

    /** Darf die Kasse ein Paket einspielen? Ab Android 8 muss der Benutzer das je App
     *  freigeben. */
    fun darfInstallieren(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        context.packageManager.canRequestPackageInstalls()

    /** Schickt den Benutzer zur Freigabe-Seite dieser App. */
    fun erlaubnisOeffnen(a: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            a.startActivity(Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")))
    }

    /** Spielt das bereitliegende Paket ein (nur für diese App, ab Android 12 ohne Rückfrage). */
    fun installieren() {
        if (bereitVersion == null || !bereit.exists()) throw IllegalStateException("Kein Update bereit.")
        val pi = context.packageManager.packageInstaller
        val param = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = pi.createSession(param)
        pi.openSession(id).use { sess ->
            sess.openWrite("kasse.apk", 0, bereit.length()).use { out ->
                bereit.inputStream().use { it.copyTo(out) }
                sess.fsync(out)
            }
            var flags = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags = flags or PendingIntent.FLAG_MUTABLE   // Systemintent -> veraenderbar
            val ziel = PendingIntent.getBroadcast(context, id,
                Intent(context, InstallEmpfaenger::class.java), flags or PendingIntent.FLAG_UPDATE_CURRENT)
            sess.commit(ziel.intentSender)
        }
    }

    /** Kam das Einspielen zurück an uns (nicht still bestätigt)? Einmal klicken statt zweimal. */
    class InstallEmpfaenger : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    val dlg = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    dlg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(dlg)
                }
                PackageInstaller.STATUS_SUCCESS -> { }
                else -> {
                    // Still NICHT verschlucken: eine leise Ablehnung ergäbe für den
                    // Benutzer "Update geht nicht, ohne Grund".
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    KassenAblage(context).protokoll("Update nicht installiert: $msg")
                }
            }
        }
    }

    companion object {
        /** Die Versionsnummer dieses Baus, ohne die Endung "-debug". */
        val version: String get() = BuildConfig.VERSION_NAME.removeSuffix("-debug")

        /** Ist die gemeldete Version hoeher? Punkt-getrennte Zahlen, stellenweise. */
        fun neuer(kandidat: String, aktuell: String): Boolean {
            val k = kandidat.split('.').map { it.toIntOrNull() ?: return false }
            val a = aktuell.split('.').map { it.toIntOrNull() ?: return false }
            for (i in 0 until maxOf(k.size, a.size)) {
                val x = k.getOrElse(i) { 0 }; val y = a.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256Hex(f: File): String {
            val d = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { s ->
                val puffer = ByteArray(65536)
                while (true) { val r = s.read(puffer); if (r < 0) break; d.update(puffer, 0, r) }
            }
            return d.digest().joinToString("") { "%02x".format(it) }
        }

        /** Prüft die RSA-Signatur (base64) über `version\nsha256` mit dem öffentlichen
         *  Schlüssel aus [xml] (Modulus und Exponent, je base64). Jeder Fehler ergibt
         *  `false`. */
        fun signaturGueltig(version: String, sha256Hex: String, signaturB64: String, xml: String = "<RSAKeyValue><Modulus>oJcJMDHOuGglZ8ZDvlBghZCWfkWOmoWQ+sWXOXMdfneEgzQBHpmFezYgNKDBl1ompm8AsGySsFSwR2aHwrzjVVC5XS29TRY8r42WUXXL+ehXtg7C6UtDulxivujZvCYx3ZWhWXSkfDhOZ3sRk7+ImXFoxl7HlC8HqqIqu63Z68LTrdter4+wrzyQbvHX3sJz1Z/+caH1A5rNfxVxdOp4yOTBn6GRBuQTWjizTkRsZX7w4/ZeNI7IzlhD2rXMYyxdGRR0usRtEbthEcbzN952cZ/cBn8tJYlI5tHKyKH/LL3rbeo83QdqfxJzqOFsWozDGVyakxjwNcbM7mO+5rd3bQ==</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>"): Boolean {
            // Liest einen base64-Wert aus dem Schlüssel-XML als positive Zahl.
            fun teil(quelle: String, tag: String): BigInteger {
                val treffer = Regex("<" + tag + ">(.*?)</" + tag + ">").find(quelle)!!
                return BigInteger(1, B64.decode(treffer.groupValues[1]))
            }
            return try {
                val key = KeyFactory.getInstance("RSA")
                    .generatePublic(RSAPublicKeySpec(teil(xml, "Modulus"), teil(xml, "Exponent")))
                val sig = Signature.getInstance("SHA256withRSA")
                sig.initVerify(key)
                sig.update("$version\n${sha256Hex.lowercase()}".toByteArray(Charsets.UTF_8))
                sig.verify(B64.decode(signaturB64))
            } catch (e: Exception) { false }
        }
    }
}
