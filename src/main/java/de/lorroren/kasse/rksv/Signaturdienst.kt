package de.lorroren.kasse.rksv

import java.time.LocalDateTime
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Lädt Belege zum Lorroren-Server hoch, gleicht den Registerstand ab und erstellt Belege
 * für offene Server-Aufträge, sobald [bereit] es erlaubt.
 */
class Signaturdienst(private val kette: Belegkette, private val karte: Signierer?) {

    /**
     * Construction fails if the stand has no server set.
     */
    val api = ServerApi(kette.stand.server!!, kette.stand.geheimnis)

    /** Wird nach jeder Runde aufgerufen. */
    var geaendert: () -> Unit = {}

    /** Darf ein neuer Auftrag bearbeitet werden? */
    var bereit: () -> Boolean = { true }

    /** null = kein Fehler, sonst die Fehlermeldung der letzten Runde. */
    @Volatile var fehler: String? = null; private set
    @Volatile var online = false; private set

    /**
     * Each release from jetzt() or beenden() cuts the current wait short.
     */
    private val wecken = Semaphore(0)
    @Volatile private var laeuft = true
    private var abgeglichen = false
    private val faden = Thread(::schleife, "Signaturdienst").apply { isDaemon = true }

    fun starten() = faden.start()
    fun jetzt() = wecken.release()
    fun beenden() {
        laeuft = false; wecken.release()
        try {
            faden.join(5000)
        } catch (e: InterruptedException) {
        }
    }

    private fun schleife() {
        while (laeuft) {
            var frisch = false
            try {
                frisch = runde()
                online = true
            } catch (e: NetzFehler) {
                // Netz weg: still offline bleiben.
                online = false
            } catch (e: ServerFehler) {
                // A 401 means the pairing was revoked, so the service reports offline. Any other
                // rejection still counts as online.
                online = e.status != 401
                fehler = if (e.status == 401) {
                    "Die Kopplung mit Lorroren wurde aufgehoben. Bitte die Signaturkarte neu einrichten."
                } else {
                    e.message
                }
            } catch (e: Exception) {
                // Other exceptions record a message but leave online unchanged.
                fehler = e.message ?: e.toString()
            }
            try {
                // A throwing callback must not end the loop.
                geaendert()
            } catch (e: Exception) {
            }

            if (!laeuft) break
            // After a full backlog the next round starts at once, without waiting.
            if (!frisch) {
                // Online alle 2 Sekunden, offline alle 15 Sekunden erneut.
                wecken.tryAcquire(if (online) 2_000 else 15_000, TimeUnit.MILLISECONDS)
            }
            // Extra wake-ups collapse, so several jetzt() calls lead to only one more round.
            wecken.drainPermits()
        }
    }

    /**
     * Eine Runde. Liefert true, wenn ein volles Backlog kam und sich sofortiges Nachgucken lohnt.
     * Wirft NetzFehler/ServerFehler bei Verbindungs- bzw. Serverabweisung.
     */
    private fun runde(): Boolean {
        // Reconciliation repeats every round until it reports no error. Until then nothing is
        // uploaded.
        if (!abgeglichen) {
            fehler = kette.abgleichen(api.stand())
            if (fehler != null) return false
            abgeglichen = true
        }

        kette.hochladen(api)

        // A closed or unstarted register still uploads pending receipts but takes no new orders.
        if (kette.stand.geschlossen || !kette.stand.gestartet) {
            // Geschlossen oder nicht gestartet: nur hochladen.
            fehler = null
            return false
        }

        if (bereit()) {            // nur neue Aufträge bearbeiten, wenn die Kassa frei ist
            val auftraege = api.auftraege()
            auftraege.forEach { auftrag ->
                val auftragId = auftrag.getLong("id")
                // Orders already in work are skipped so that repeated job lists do not create
                // duplicate receipts.
                if (!kette.inArbeit(auftragId)) {
                    kette.erstellen(
                        art = auftrag.getString("type"),
                        betraege = betraege(auftrag.opt("amounts")),
                        auftragId = auftragId,
                        signierer = karte,
                        jetzt = LocalDateTime.now(),
                    )
                }
            }
            // Frische Belege gleich mitsenden.
            if (auftraege.isNotEmpty()) kette.hochladen(api)
            fehler = null
            // Kam ein volles Backlog (50), lohnt sofortiges Nachgucken.
            return auftraege.size >= 50
        }
        fehler = null
        return false
    }

    companion object {
        /** Die fünf Summenfelder; fehlende bleiben 0. */
        fun betraege(amounts: Any?): LongArray {
            val b = LongArray(5)
            // A missing or non-object amounts value yields all five sums as 0. Fields that are
            // missing or null also stay 0.
            val summen = amounts as? JSONObject ?: return b
            for (i in 0 until 5) {
                val feld = RksvCodec.FELDER[i]
                if (summen.has(feld) && !summen.isNull(feld)) b[i] = summen.getLong(feld)
            }
            return b
        }
    }
}
