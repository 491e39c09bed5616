package de.lorroren.kasse.rksv

import java.io.File
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Verwaltet die Signaturkette des Geräts: nummeriert Belege lückenlos, verkettet sie, signiert sie
 * mit der Karte und überträgt sie an den Server.
 */
class Belegkette(val stand: Kassenstand, private val ablage: Ablage, private val fehlerDatei: File? = null) {

    /** Meldungen, die die App anzeigen soll (z. B. Jahresbeleg erstellt). */
    var hinweis: (String) -> Unit = {}

    // Sichert Stand und Warteschlange gegen gleichzeitigen Zugriff.
    private val sperre = Any()

    fun karteTauschen(serie: String, zertifikat: String) = synchronized(sperre) {
        // A card change is only allowed with an empty queue, so every unsent receipt still carries
        // the old card's serial.
        check(stand.offen.isEmpty()) { "Es sind noch Belege der alten Karte nicht übertragen." }
        if (!stand.zertSerie.isNullOrEmpty()) {
            // The old card's certificate is kept under its serial before being replaced. An empty
            // string is stored if no certificate was set.
            stand.zertifikate[stand.zertSerie!!] = stand.zertifikat ?: ""
        }
        stand.zertSerie = serie
        stand.zertifikat = zertifikat
        ablage.speichern(stand)
    }

    /**
     * Erstellt und signiert einen Beleg. Liegt der letzte Beleg in einem früheren Monat, wird vorher
     * der fehlende Monats- bzw. Jahresbeleg erstellt. Nach einem Ausfall der Signaturkarte wird vor
     * beiden ein Sammelbeleg versucht.
     */
    fun erstellen(
        art: String,
        betraege: LongArray?,
        auftragId: Long?,
        signierer: Signierer?,
        jetzt: LocalDateTime,
        auftrag: String? = null,
    ): OffenerBeleg = synchronized(sperre) {
        // Systemzeit prüfen: darf höchstens 5 Minuten vor dem letzten Beleg liegen
        stand.letzteZeit?.let { letzte ->
            val lz = LocalDateTime.parse(letzte, RksvCodec.ZEITFORMAT)
            // Allows up to 5 minutes of clock drift backwards. For example, if the last receipt
            // was at 12:00, then 11:56 passes and 11:54 fails.
            check(!jetzt.isBefore(lz.minusMinutes(5))) {
                "Die Uhrzeit dieses Geräts liegt vor dem letzten Beleg " +
                        "(${letzte.replace('T', ' ')}). Bitte Datum und Uhrzeit in den Android-" +
                        "Einstellungen prüfen."
            }
        }
        check(!stand.geschlossen) { "Die Kasse wurde mit dem Schlussbeleg außer Betrieb genommen." }
        // Ohne eingerichtete Signaturkarte entsteht kein Beleg.
        check(!stand.zertSerie.isNullOrEmpty()) { "Die Signaturkarte ist noch nicht eingerichtet." }
        check(if (art == "start") !stand.gestartet else stand.gestartet) {
            if (art == "start") "Der Startbeleg wurde bereits erstellt." else "Zuerst muss der Startbeleg erstellt werden."
        }
        // Null, or an array whose length is not 5, becomes five zero amounts.
        val summen = betraege?.takeIf { it.size == 5 } ?: LongArray(5)
        // This throws IllegalArgumentException, unlike the state checks above, which throw
        // IllegalStateException.
        require(art !in NULL_ARTEN || summen.all { it == 0L }) { "Dieser Beleg muss den Betrag 0 haben." }

        if (art != "start") {
            val lz = LocalDateTime.parse(stand.letzteZeit!!, RksvCodec.ZEITFORMAT)
            // This is the last receipt's month, for example "2024-03". It is recorded as the
            // catch-up month even though the catch-up receipt is stamped with the current time.
            val letzterMonat = monat(lz)
            // Sammelbeleg vor dem Nachholbeleg: ein signierter Nachholbeleg beendete den Ausfall ohne ihn.
            // Before a close, the collective receipt must succeed. Otherwise nothing is closed.
            if (stand.ausfallSeit != null && art == "close") {
                // Vor dem Schlussbeleg muss der Sammelbeleg mit der Karte signiert werden.
                check(anlegen("collective", LongArray(5), null, signierer, jetzt, true) != null) {
                    "Die Signaturkarte signiert nicht – der Schlussbeleg ist nur mit funktionierender Karte möglich."
                }
            } else if (stand.ausfallSeit != null && art != "collective") {
                // For other kinds, a failed collective attempt returns null and is ignored. The
                // receipt below is then marked as an outage receipt.
                anlegen("collective", LongArray(5), null, signierer, jetzt, true)
            }
            // Fehlenden Monats- bzw. Jahresbeleg des letzten Belegmonats nachholen
            if (art != "month" && art != "year"
                && lz.year * 12 + lz.monthValue < jetzt.year * 12 + jetzt.monthValue
                && stand.monatsbeleg != letzterMonat
            ) {
                // If the last receipt was in December, the missed closing is a year receipt
                // instead of a month receipt.
                val jahreswechsel = lz.monthValue == 12
                anlegen(if (jahreswechsel) "year" else "month", LongArray(5), null, signierer, jetzt,
                    false, monatsbeleg = letzterMonat)
                if (jahreswechsel) hinweis("Der Jahresbeleg ${lz.year} wurde erstellt. $JAHRESBELEG")
            }
        }

        anlegen(art, summen, auftragId, signierer, jetzt, false, auftrag,
            monatsbeleg = if (art == "month" || art == "year") monat(jetzt) else null)!!
    }

    /** Erstellt am letzten Tag des Monats ab 23:50 den Monatsbeleg (im Dezember den Jahresbeleg),
     *  falls er für diesen Monat noch nicht erstellt wurde. */
    fun monatsbelegFaellig(signierer: Signierer?, jetzt: LocalDateTime): OffenerBeleg? = synchronized(sperre) {
        // This is true only on the last day of the month, for example 31 Jan, where adding a day
        // gives 1 Feb.
        val monatsende = jetzt.plusDays(1).monthValue != jetzt.monthValue
        if (!stand.gestartet || stand.geschlossen || !monatsende
            || jetzt.hour < 23 || jetzt.minute < 50 || stand.monatsbeleg == monat(jetzt)
        ) return null
        val jahreswechsel = jetzt.monthValue == 12
        // This calls the public entry point, so the clock checks and catch-up logic also apply
        // here. The lock is reentrant.
        val beleg = erstellen(if (jahreswechsel) "year" else "month", null, null, signierer, jetzt)
        if (jahreswechsel) hinweis("Der Jahresbeleg ${jetzt.year} wurde erstellt. $JAHRESBELEG")
        beleg
    }

    /** Erstellt nach einem Ausfall der Signaturkarte den Sammelbeleg, sofern die Karte wieder signiert. */
    fun ausfallBeenden(signierer: Signierer?, jetzt: LocalDateTime): OffenerBeleg? = synchronized(sperre) {
        if (stand.ausfallSeit == null || stand.geschlossen || !stand.gestartet) return null
        anlegen("collective", LongArray(5), null, signierer, jetzt, true)
    }

    /**
     * Legt den Beleg an, signiert ihn mit der Karte und speichert ihn in der Warteschlange. Scheitert
     * die Karte, erhält der Beleg die Kennzeichnung „Sicherheitseinrichtung ausgefallen“ (außer Start-
     * und Schlussbeleg); mit `nurMitKarte` liefert der Aufruf dann null.
     */
    private fun anlegen(
        art: String, betraege: LongArray, auftragId: Long?, signierer: Signierer?, jetzt: LocalDateTime,
        nurMitKarte: Boolean, auftrag: String? = null, monatsbeleg: String? = null,
    ): OffenerBeleg? {
        // The state is only changed after signing. If a start or close receipt throws, the number
        // and turnover stay as they were.
        val nummer = stand.nummer + 1
        // Training receipts leave the cumulative turnover unchanged.
        val umsatz = if (art == "training") stand.umsatz else stand.umsatz + betraege.sum()
        // Training and cancellation receipts carry a fixed counter value instead of the encrypted
        // turnover.
        val zaehler = when (art) {
            "training" -> RksvCodec.ZAEHLER_TRAINING
            "cancellation" -> RksvCodec.ZAEHLER_STORNO
            else -> RksvCodec.zaehlerVerschluesseln(umsatz, stand.kassenId!!, nummer.toString(), stand.schluessel())
        }
        val payload = RksvCodec.payload(
            stand.kassenId!!, nummer.toString(), jetzt, betraege, zaehler,
            stand.zertSerie!!, RksvCodec.verkettung(stand.letzterJws ?: stand.kassenId!!),
        )

        var jws: String
        var ausfall: Boolean
        try {
            val unterschrift = signierer?.signieren(RksvCodec.hash(payload))
                ?: throw IllegalStateException("Keine Signaturkarte verfügbar.")
            jws = RksvCodec.jws(payload, unterschrift)
            ausfall = false
        } catch (e: Exception) {
            // This returns without touching the state, so no receipt number is used up.
            if (nurMitKarte) return null // Sammelbeleg nur mit funktionierender Karte
            // Start- und Schlussbeleg nur mit Signatur der Karte
            if (art == "start" || art == "close") {
                throw IllegalStateException("Der ${if (art == "start") "Start" else "Schluss"}beleg muss " +
                        "mit der Signaturkarte signiert werden: ${e.message}", e)
            }
            // The hint is shown only when an outage starts, not for every receipt during it.
            if (stand.ausfallSeit == null) {
                hinweis("Signaturkarte ausgefallen (${e.message}). Belege werden als „Sicherheitseinrichtung " +
                        "ausgefallen“ gekennzeichnet. Dauert der Ausfall länger als 48 Stunden, muss er in " +
                        "FinanzOnline gemeldet werden.")
            }
            jws = RksvCodec.jwsAusgefallen(payload)
            ausfall = true
        }

        val beleg = OffenerBeleg(
            uuid = UUID.randomUUID().toString(), auftragId = auftragId, art = art,
            jws = jws, nummer = nummer, auftrag = auftrag,
        )
        monatsbeleg?.let { stand.monatsbeleg = it }
        stand.nummer = nummer
        stand.umsatz = umsatz
        stand.letzterJws = jws
        stand.letzteZeit = jetzt.format(RksvCodec.ZEITFORMAT)
        // The first failure time is kept through consecutive failures. Any successful signature
        // clears it.
        stand.ausfallSeit = if (ausfall) stand.ausfallSeit ?: stand.letzteZeit else null
        if (art == "close") stand.geschlossen = true
        stand.offen.add(beleg)
        ablage.speichern(stand)
        ablage.depAnhaengen(jws)
        if (art == "collective") hinweis("Die Signaturkarte arbeitet wieder. Der Sammelbeleg wurde erstellt.")
        return beleg
    }

    /** Lehnt der Server einen Offline-Verkauf ab (422), wird der Auftrag vom Beleg abgetrennt und in der
     *  Fehlerdatei protokolliert; der Beleg selbst gilt als übertragen. */
    private fun bestellungAbtrennen(f: ServerFehler): Boolean {
        if (f.status != 422 || f.message?.contains("Offline-Verkauf") != true) return false
        val uuid = f.antwort?.optJSONObject("error")?.optString("device_uuid")
            ?.takeIf { it.isNotEmpty() } ?: return false
        synchronized(sperre) {
            // Only a receipt that still has an order attached matches. If the same rejection
            // repeats after detaching, this returns false and the error is rethrown, so the upload
            // loop cannot spin.
            val beleg = stand.offen.firstOrNull { it.uuid == uuid && it.auftrag != null } ?: return false
            try {
                fehlerDatei?.appendText(
                    "${LocalDateTime.now().format(RksvCodec.ZEITFORMAT)}  " +
                    "Beleg ${beleg.nummer}: ${f.message}\n${beleg.auftrag}\n\n")
            } catch (_: Exception) { /* Log best effort */ }
            // The receipt stays queued and is sent again on the next round without the order.
            beleg.auftrag = null
            ablage.speichern(stand)
            hinweis("Offline-Verkauf zu Beleg Nr. ${beleg.nummer} wurde vom Server abgelehnt " +
                "(${f.message}). Der Beleg ist übertragen, die Bestellung bitte im Restaurant-Panel " +
                "nacherfassen.")
            return true
        }
    }

    /** Lädt offene Belege in Blöcken zu 100 nach Belegnummer hoch; liefert die Anzahl bestätigter Belege. */
    fun hochladen(api: ServerApi): Int {
        var gesamt = 0
        while (true) {
            // A sorted copy is taken under the lock. The upload itself runs without the lock, so
            // new receipts can be created meanwhile.
            val batch = synchronized(sperre) { stand.offen.sortedBy { it.nummer }.take(100) }
            if (batch.isEmpty()) return gesamt
            val antwort = try {
                api.hochladen(batch)
            } catch (e: ServerFehler) {
                // Even an error response may list receipts the server accepted.
                e.antwort?.let { gesamt += entfernen(it) }
                if (bestellungAbtrennen(e)) continue
                throw e
            }
            // Nimmt der Server keinen an, bleiben sie offen bis zur nächsten Runde.
            val angenommen = entfernen(antwort)
            if (angenommen == 0) return gesamt
            gesamt += angenommen
        }
    }

    /** Ist dieser Verkauf noch nicht zu einem Beleg geworden (Synckonflikt → erneut erfassen)? */
    fun inArbeit(auftragId: Long): Boolean = synchronized(sperre) { stand.offen.any { it.auftragId == auftragId } }

    private fun entfernen(antwort: JSONObject): Int {
        val accepted = antwort.optJSONArray("accepted") ?: return 0
        // Duplicate UUIDs collapse. The returned count is the number of acknowledged UUIDs, even
        // if some were no longer queued.
        val uuids = (0 until accepted.length()).map { accepted.getJSONObject(it).getString("device_uuid") }.toSet()
        if (uuids.isEmpty()) return 0
        synchronized(sperre) {
            stand.offen.removeAll { it.uuid in uuids }
            ablage.speichern(stand)
        }
        return uuids.size
    }

    /**
     * Prüft die Kette gegen den Server; liefert eine Meldung bei Konflikt.
     */
    @Throws(JSONException::class)
    fun abgleichen(server: JSONObject): String? = synchronized(sperre) {
        val serverNummer = server.getLong("last_sequence")
        if (serverNummer == stand.nummer) return null
        // If the server is ahead, its state is adopted, but only when nothing is queued locally.
        if (serverNummer > stand.nummer) {
            if (stand.offen.isNotEmpty()) return "Der Server hat mehr Belege ($serverNummer) als diese Kasse " +
                    "(${stand.nummer}), es sind aber noch Belege offen. Bitte Beispielsoft kontaktieren."
            stand.nummer = serverNummer
            stand.umsatz = server.getLong("turnover_cents")
            // A JSON null yields Kotlin null instead of the text returned by optString.
            stand.letzterJws = server.optString("last_jws").takeUnless { server.isNull("last_jws") }
            stand.letzteZeit = server.optString("last_signed_at").takeUnless { server.isNull("last_signed_at") }
            stand.geschlossen = server.optString("status") == "closed"
            stand.ausfallSeit = if (server.optString("status") == "outage") stand.letzteZeit else null
            ablage.speichern(stand)
            return null
        }
        // If the server is behind, this is consistent only when the lowest queued number directly
        // follows it. For example, with the server at 40, the queue must start at 41.
        if (stand.offen.isNotEmpty() && stand.offen.minOf { it.nummer } == serverNummer + 1) return null
        return "Belegnummern von Kasse (${stand.nummer}) und Server ($serverNummer) passen nicht zusammen. " +
                "Bitte Beispielsoft kontaktieren."
    }

    /**
     * Locale.ROOT keeps the digits ASCII, for example "2024-03".
     */
    private fun monat(z: LocalDateTime) = String.format(Locale.ROOT, "%04d-%02d", z.year, z.monthValue)

    companion object {
        /** Belegarten, deren Betrag per Definition 0 ist */
        val NULL_ARTEN = setOf("start", "null", "month", "year", "close", "collective")

        private const val JAHRESBELEG = "Bitte ausdrucken, mit der BMF Belegcheck-App prüfen und 7 Jahre aufbewahren."
    }
}
