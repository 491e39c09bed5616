package de.lorroren.kasse.app

import android.content.Context
import de.lorroren.kasse.rksv.Ablage
import de.lorroren.kasse.rksv.Kassenstand
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Speicher der Registrierkasse auf diesem Gerät: Kassenstand (JSON), DEP (ein kompakter Beleg je
 * Zeile), abgelehnte Offline-Aufträge, Protokoll, tägliche Sicherung und Archiv außer Betrieb
 * genommener Kassen.
 */
class KassenAblage(context: Context) : Ablage {
    private val ordner = context.filesDir
    private val standDatei = File(ordner, "stand.json")
    val depDatei = File(ordner, "dep.txt")
    val fehlerDatei = File(ordner, "abgelehnt.txt")
    private val protokollDatei = File(ordner, "protokoll.txt")
    private val archivOrdner = File(ordner, "archiv")

    /** null vor der ersten Kopplung; wirft, wenn die Datei nicht lesbar ist. */
    fun laden(): Kassenstand? = if (standDatei.exists()) Kassenstand.aus(standDatei.readText()) else null

    /** Erst in eine neue Datei schreiben, dann umbenennen: ein Absturz lässt den alten Stand lesbar. */
    @Synchronized
    override fun speichern(stand: Kassenstand) {
        val neu = File(ordner, "stand.json.neu")
        neu.writeText(stand.json())
        if (!neu.renameTo(standDatei)) throw IllegalStateException("Kassenstand nicht gespeichert.")
    }

    @Synchronized
    override fun depAnhaengen(jws: String) = depDatei.appendText(jws + "\n")

    fun depZeilen(datei: File = depDatei): List<String> =
        if (datei.exists()) datei.readLines().filter { it.isNotBlank() } else emptyList()

    @Synchronized
    fun protokoll(text: String) {
        try {
            protokollDatei.appendText("${LocalDateTime.now().format(ZEIT)}  $text\n")
        } catch (_: Exception) { /* Protokoll nach bestem Vermögen */ }
    }

    /** Einmal am Tag eine datierte Kopie von Stand und DEP. */
    @Synchronized
    fun sicherungTaeglich() {
        val ziel = File(ordner, "sicherung/${LocalDate.now()}")
        if (ziel.exists()) return
        ziel.mkdirs()
        for (f in listOf(standDatei, depDatei)) if (f.exists()) f.copyTo(File(ziel, f.name))
    }

    /** Verschiebt Stand und DEP einer außer Betrieb genommenen Kasse in ihren Archivordner. */
    @Synchronized
    fun archivieren(kassenId: String): String {
        val ziel = File(archivOrdner, kassenId).apply { mkdirs() }
        for (f in listOf(standDatei, depDatei)) if (f.exists()) f.renameTo(File(ziel, f.name))
        return ziel.path
    }

    fun archive(): List<File> = archivOrdner.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }.orEmpty()

    fun archivStand(ordner: File): Kassenstand = Kassenstand.aus(File(ordner, standDatei.name).readText())

    companion object {
        private val ZEIT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
