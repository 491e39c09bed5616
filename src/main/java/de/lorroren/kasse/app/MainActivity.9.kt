/*
 * Exports the register's data capture log as a ZIP file to a destination the user picked. For the
 * active register, it first uploads the chain's receipts and fetches the server's log. If that is
 * not possible, it falls back to the receipt lines stored on this device. Each archived register
 * is then added from its folder's dep.txt. A text summary is built up in parallel and written as
 * the last ZIP entry. A dialog then reports the total receipt count.
 */
package de.lorroren.kasse.app

import android.app.Activity
import android.net.Uri
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Dep
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.RksvCodec
import de.lorroren.kasse.rksv.ServerApi
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var ablage: KassenAblage
    lateinit var einst: Einstellungen
    lateinit var dlg: Dialoge
    /**
     * Volatile, so the block run through dlg.warten sees the latest chain and state assigned from
     * any thread.
     */
    @Volatile private var kette: Belegkette? = null
    @Volatile private var stand: Kassenstand? = null

    /** Datenerfassungsprotokoll (DEP) als ZIP exportieren.
     *
     *  Inhalt: je Kasse eine DEP-JSON (vom Server, wenn erreichbar; sonst aus
     *  dem lokalen Logbuch dieses Geräts) als Exportformat nach § 7 der Anlage
     *  zur RKSV; dazu je Kasse ein Abschnitt in LIESMICH.txt mit Belegzahl,
     *  Zeitspanne, verwendeten Signaturkarten und Herkunft der Daten.
     *  Abgelegte Kassen werden aus dem Archiv ergänzt. */
    private suspend fun depSchreiben(ziel: Uri) {
        try {
            // Set to false inside the warten block when the local fallback is used. It is read
            // after the block to decide whether the warning text goes into the final message.
            var komplett = true
            val anzahl = dlg.warten("DEP wird exportiert …") {
                // Reads the state once, so the whole export works on one snapshot even if the
                // field is reassigned meanwhile.
                val aktuell = stand
                val hinweis = StringBuilder().apply {
                    append("Datenerfassungsprotokoll (DEP) der Registrierkasse(n)").append('\n')
                    append("Erstellt am ")
                        .append(LocalDateTime.now()
                            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")))
                        .append(" mit Nordtisch Kasse ${Updater.version} (Android) auf ${einst.geraetename}").append('\n')
                    append("Format: Exportformat nach § 7 der Anlage zur RKSV (JSON) – je Signaturkarte eine Belegegruppe.").append('\n')
                    append('\n')
                }
                var belege = 0
                // A null stream fails the !! check. The outer catch then reports "Export
                // fehlgeschlagen".
                contentResolver.openOutputStream(ziel)!!.use { ausgabe ->
                    ZipOutputStream(ausgabe).use { zip ->
                        fun abschnitt(name: String, dep: JSONObject, quelle: String,
                                      zustand: String) {
                            // Zeitpunkt eines Belegs aus dem fünften Feld seines QR-Codes
                            fun zeit(beleg: String): String =
                                RksvCodec.qrCode(beleg).split('_')[4].replace('T', ' ')

                            // These are the section's receipts. The first and last entries give
                            // the time span in the summary, and the size is added to the total.
                            val anzahlKarte = Dep.belege(dep)
                            val datei = "DEP-$name.json"
                            // Each entry must be opened, written and closed in this order before
                            // the next putNextEntry.
                            zip.putNextEntry(ZipEntry(datei))
                            zip.write(dep.toString().toByteArray(Charsets.UTF_8))
                            zip.closeEntry()
                            hinweis.append("Registrierkasse $name ($zustand)").append('\n')
                            hinweis.append("  Datei: $datei – ${anzahlKarte.size} Belege")
                            if (anzahlKarte.isNotEmpty()) {
                                hinweis.append(
                                    ", ${zeit(anzahlKarte.first())} bis ${zeit(anzahlKarte.last())}")
                            }
                            hinweis.append('\n')
                            hinweis.append("  Signaturkarten (Zertifikat-Seriennummer): ")
                                .append(Dep.karten(dep).joinToString()).append('\n')
                            hinweis.append("  Quelle: $quelle").append('\n')
                            hinweis.append('\n')
                            belege += anzahlKarte.size
                        }
                        // Covers the active register only if it is paired and either started or
                        // already has a local log file. Otherwise only archives are exported.
                        if (aktuell != null && aktuell.gekoppelt && (aktuell.gestartet || ablage.depDatei.exists())) {
                            val serverDep = try {
                                // Erst die Belege der Kette hochladen, dann das
                                // DEP vom Server abrufen – nur wenn keine Belege
                                // mehr offen sind.
                                val s = ServerApi(aktuell.server!!, aktuell.geheimnis)
                                // Uploads pending receipts first, so the server log can include
                                // them.
                                kette?.hochladen(s)
                                // While receipts are still open, the server copy would be
                                // incomplete, so null forces the local fallback.
                                if (aktuell.offen.isEmpty()) s.dep() else null
                            } catch (e: Exception) {
                                // Any network or server error is only logged. Returning null
                                // selects the local log instead of aborting the export.
                                ablage.protokoll("DEP vom Server: ${e.message}"); null
                            }
                            var json = serverDep
                            val quelle = if (json != null) {
                                "Nordtisch-Server (alle Belege der Kasse)"
                            } else {
                                komplett = false
                                // Certificates are looked up by serial number in the current
                                // state, so each signature card in the log can be resolved.
                                json = Dep.erstellen(ablage.depZeilen()) { seriennummer ->
                                    aktuell.zertifikat(seriennummer)
                                }
                                "dieses Gerät – ohne Verbindung zum Server, enthält nur die hier signierten Belege"
                            }
                            // A missing register id throws here, and the outer catch reports it as
                            // a failed export.
                            val eva = aktuell.kassenId!!
                            val zustand = if (aktuell.geschlossen) "außer Betrieb" else "in Betrieb"
                            // Non-null in both branches: either the server result or the locally
                            // built log.
                            abschnitt(eva, json!!, quelle, zustand)
                        }
                        // Abgelegte Kassen aus dem Archiv.
                        ablage.archive().forEach { ordner ->
                            val archivStand = ablage.archivStand(ordner)
                            // Without a stored id, the archive folder's name labels the section
                            // and the file name.
                            val eva = archivStand.kassenId ?: ordner.name
                            abschnitt(eva,
                                Dep.erstellen(ablage.depZeilen(File(ordner, "dep.txt"))) { seriennummer ->
                                    archivStand.zertifikat(seriennummer)
                                },
                                "Archiv dieses Geräts",
                                "außer Betrieb")
                        }
                        // The summary is written after all sections, so it lists every register
                        // and the final count.
                        hinweis.append("Der AES-Schlüssel ist aus Sicherheitsgründen nicht enthalten; er wurde bei der Registrierung in FinanzOnline gemeldet.").append('\n')
                        hinweis.append("Aufbewahrungspflicht: 7 Jahre.").append('\n')
                        zip.putNextEntry(ZipEntry("LIESMICH.txt"))
                        // The leading byte order mark lets text editors detect the file as UTF-8.
                        zip.write("\uFEFF$hinweis".toByteArray(Charsets.UTF_8))
                        zip.closeEntry()
                    }
                }
                // The sum over all sections, including archives, becomes anzahl.
                return@warten belege
            }
            ablage.protokoll("DEP exportiert: $anzahl Belege → $ziel")
            dlg.meldung("$anzahl Belege exportiert." +
                (if (komplett) "" else
                    "\n\nAchtung: Keine Verbindung zu Nordtisch – exportiert wurden nur die Belege dieses Geräts. Das vollständige DEP später erneut exportieren oder im Restaurant-Panel unter Registrierkasse herunterladen."))
        } catch (e: Exception) {
            // Catches failures from both the ZIP writing and the block itself. Because the ZIP is
            // closed by use, the stream is not left open.
            ablage.protokoll("DEP-Export: $e")
            dlg.meldung("Export fehlgeschlagen: ${e.message}")
        }
    }

}
