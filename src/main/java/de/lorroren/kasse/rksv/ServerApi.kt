/*
 * Sends JSON requests to the server's POS RKSV endpoints over HttpURLConnection and turns each
 * reply into a JSONObject or an exception. Every public call builds a path under the base URL, an
 * optional JSON body and an optional token, then goes through the one private sender. The sender
 * sets headers and timeouts, reads the body and sorts failures into two kinds. Network errors,
 * timeouts, 5xx and 429 become NetzFehler, which callers may retry; other rejections become
 * ServerFehler, which carry the status and the parsed reply.
 */
package de.lorroren.kasse.rksv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** HTTP zum Server über `HttpURLConnection`, ohne Fremdbibliothek. */
class ServerApi(server: String, private val geheimnis: String?) {

    private val basis = server.trimEnd('/') + "/api/v1/pos/"

    /** Aktueller Registerstand. */
    fun stand(): JSONObject = senden("GET", "rksv/register").getJSONObject("data")

    /**
     * Meldet das Zertifikat (Base64). Mit [tausch] wird zusätzlich `swap` mitgeschickt,
     * um ein bestehendes Zertifikat zu ersetzen.
     */
    fun zertifikatMelden(certB64: String, tausch: Boolean = false): JSONObject =
        senden("POST", "rksv/certificate", JSONObject().put("cert", certB64).apply {
            // The swap key is only added when true; otherwise it is left out rather than sent as
            // false.
            if (tausch) put("swap", true)
        }, null).getJSONObject("data")

    /** DEP vom Server abrufen (mit längerer Zeitgrenze). */
    fun dep(): JSONObject =
        senden("GET", "rksv/register/dep", null, null, sekunden = 180).getJSONObject("dep")

    /** Offene Aufträge vom Server. */
    fun auftraege(): List<JSONObject> {
        val arr = senden("GET", "rksv/jobs").getJSONArray("data")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** Lädt die übergebenen Belege hoch und liefert die Antwort des Servers. */
    fun hochladen(belege: List<OffenerBeleg>): JSONObject {
        val liste = JSONArray()
        // A missing auftragId is sent as explicit JSON null, so receipt_id is always present;
        // order is only added when auftrag is set and is parsed from its string form.
        belege.forEach { b ->
            liste.put(
                JSONObject()
                    .put("device_uuid", b.uuid)
                    .put("receipt_id", b.auftragId ?: JSONObject.NULL)
                    .put("type", b.art)
                    .put("jws", b.jws)
                    .apply { b.auftrag?.let { put("order", JSONObject(it)) } }
            )
        }
        // Unlike the other calls, the whole reply is returned, not its data field.
        return senden("POST", "rksv/receipts", JSONObject().put("receipts", liste))
    }

    private fun senden(
        methode: String,
        pfad: String,
        body: JSONObject? = null,
        token: String? = null,
        sekunden: Int = 20,
    ): JSONObject {
        val verbindung = try {
            URL(basis + pfad).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            // Opening the connection object does not contact the server yet; real connect errors
            // surface later via the IOException branch.
            throw NetzFehler("Keine Verbindung zu Lorroren.")
        }
        try {
            verbindung.requestMethod = methode
            verbindung.connectTimeout = 10_000
            verbindung.readTimeout = sekunden * 1000
            verbindung.setRequestProperty("Accept", "application/json")
            verbindung.setRequestProperty("User-Agent", userAgent)
            if (geheimnis != null) verbindung.setRequestProperty("X-Rksv-Secret", geheimnis)
            if (token != null) verbindung.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                verbindung.doOutput = true
                verbindung.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                verbindung.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = verbindung.responseCode
            // Any status of 400 or above is read from errorStream, which can be null; the body
            // then becomes "", fails to parse and leaves daten null.
            val antwort = (if (status >= 400) verbindung.errorStream else verbindung.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val daten = try {
                JSONObject(antwort)
            } catch (e: Exception) {
                null
            }

            // For example, 404 with {"error":{"message":"x"}} gives ServerFehler(404, "x"); a 200
            // whose body is not JSON gives ServerFehler(200, "Server antwortet mit 200.").
            if (status !in 200..299 || daten == null) {
                // 5xx und 429 gelten als Netzfehler: später erneut versuchen.
                if (status >= 500 || status == 429) {
                    throw NetzFehler("Server antwortet mit $status.")
                }
                throw ServerFehler(status, meldung(daten) ?: "Server antwortet mit $status.", daten)
            }
            return daten
        } catch (e: SocketTimeoutException) {
            throw NetzFehler("Zeitüberschreitung bei der Verbindung zu Lorroren.")
        } catch (e: NetzFehler) {
            // NetzFehler thrown above passes through unchanged instead of being caught by the
            // IOException branch below.
            throw e
        } catch (e: IOException) {
            throw NetzFehler("Keine Verbindung zu Lorroren (${e.message}).")
        } finally {
            verbindung.disconnect()
        }
    }

    private fun meldung(daten: JSONObject?): String? {
        if (daten == null) return null
        // A message nested under error takes priority over a top-level message.
        daten.optJSONObject("error")?.let { if (it.has("message")) return it.optString("message") }
        return if (daten.has("message")) daten.optString("message") else null
    }

    /**
     * The companion can call the private senden, so pairing sends the token as Bearer and leaves
     * out the secret header.
     */
    companion object {
        /**
         * This is shared by all instances and read on every request, so changing it affects later
         * calls.
         */
        var userAgent: String = "LorrorenKasse-Android"

        /** Koppelt das Gerät mit dem übergebenen Token (ohne Geheimnis). */
        fun koppeln(server: String, token: String, geraet: String): JSONObject =
            ServerApi(server, null).senden(
                "POST", "rksv/pair", JSONObject().put("device_name", geraet), token
            )
    }
}
