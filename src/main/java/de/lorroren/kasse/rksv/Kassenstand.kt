/*
 * Keeps the register's persistent state and converts it to and from a JSON string. json() writes
 * every field under a fixed key, and aus() reads the same keys back into a new instance. Null
 * strings are written as JSON null, so they come back as null, and open receipts are passed to
 * OffenerBeleg in both directions.
 */
package de.lorroren.kasse.rksv

import org.json.JSONArray
import org.json.JSONObject

/** Alles, was die Kasse über Neustarts hinweg braucht; wird als JSON gespeichert. */
class Kassenstand {
    // Verbindung
    var server: String? = null
    var geheimnis: String? = null
    var kassenId: String? = null
    var aesSchluessel: String? = null // Base64
    var geraetename: String? = null
    // Zertifikat der eigenen Serie
    var zertSerie: String? = null
    var zertifikat: String? = null
    // Weitere bekannte Zertifikate je Serie
    var zertifikate: MutableMap<String, String> = LinkedHashMap()

    // Laufender Zustand
    var nummer = 0L
    var umsatz = 0L
    var letzterJws: String? = null
    var letzteZeit: String? = null
    var ausfallSeit: String? = null
    var geschlossen = false
    var monatsbeleg: String? = null

    val offen: MutableList<OffenerBeleg> = ArrayList()

    /**
     * True only for a non-null, non-empty geheimnis; an empty string counts as not coupled.
     */
    val gekoppelt get() = !geheimnis.isNullOrEmpty()
    /**
     * Any nummer of zero or below counts as not started, which is also what aus() yields when
     * Nummer is missing.
     */
    val gestartet get() = nummer > 0

    /** Zertifikat zu einer Serie: das eigene oder eines der bekannten, sonst null. */
    fun zertifikatZu(serie: String): String? {
        // Serials compare case-insensitively, and the own certificate is checked before the map,
        // so it wins over a map entry for the same serial.
        if (serie.equals(zertSerie, true)) return zertifikat
        return zertifikate.entries.firstOrNull { it.key.equals(serie, true) }?.value
    }

    /**
     * The !! throws NullPointerException when no key is stored, so call this only after
     * aesSchluessel is set.
     */
    fun schluessel(): ByteArray = B64.decode(aesSchluessel!!)

    fun json(): String {
        val o = JSONObject()
        // null wird als JSONObject.NULL geschrieben, damit der Schlüssel erhalten bleibt
        fun put(key: String, wert: Any?) = o.put(key, wert ?: JSONObject.NULL)
        put("Server", server); put("Geheimnis", geheimnis); put("KassenId", kassenId)
        put("AesSchluessel", aesSchluessel); put("Geraetename", geraetename)
        put("ZertSerie", zertSerie); put("Zertifikat", zertifikat)
        put("Zertifikate", JSONObject(zertifikate))
        put("Nummer", nummer); put("Umsatz", umsatz); put("LetzterJws", letzterJws)
        put("LetzteZeit", letzteZeit); put("AusfallSeit", ausfallSeit)
        put("Geschlossen", geschlossen); put("Monatsbeleg", monatsbeleg)
        // Open receipts are written in list order, so aus() restores the same order.
        put("Offen", JSONArray().apply { offen.forEach { this.put(it.json()) } })
        return o.toString()
    }

    companion object {
        fun aus(json: String): Kassenstand {
            val o = JSONObject(json)
            // isNull is true for both a missing key and JSON null, so either case gives null.
            fun s(key: String) = if (o.isNull(key)) null else o.optString(key)
            val k = Kassenstand()
            k.server = s("Server"); k.geheimnis = s("Geheimnis"); k.kassenId = s("KassenId")
            k.aesSchluessel = s("AesSchluessel"); k.geraetename = s("Geraetename")
            k.zertSerie = s("ZertSerie"); k.zertifikat = s("Zertifikat")
            o.optJSONObject("Zertifikate")?.let { z ->
                for (key in z.keys()) k.zertifikate[key] = z.getString(key)
            }
            k.nummer = o.optLong("Nummer"); k.umsatz = o.optLong("Umsatz")
            k.letzterJws = s("LetzterJws"); k.letzteZeit = s("LetzteZeit")
            k.ausfallSeit = s("AusfallSeit"); k.geschlossen = o.optBoolean("Geschlossen")
            k.monatsbeleg = s("Monatsbeleg")
            o.optJSONArray("Offen")?.let { a ->
                for (i in 0 until a.length()) k.offen.add(OffenerBeleg.aus(a.getJSONObject(i)))
            }
            return k
        }
    }
}
