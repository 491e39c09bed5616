/*
 * Stand-in: the till server (Lorroren). One small HTTP server (com.sun.net.httpserver) on
 * 127.0.0.1 with a port of its own choosing (or the one given): the till page /pos, the RKSV API
 * under /api/v1/pos/ as ServerApi calls it (one register in memory, kept from what the receipts
 * say), and the update downloads under /downloads/kasse-android/.
 */
package de.lorroren.kasse.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.lorroren.kasse.rksv.Dep
import de.lorroren.kasse.rksv.RksvCodec
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Der Kassenserver: Kassenseite, RKSV-Schnittstelle und Update-Downloads. */
class Kassenserver(private var port: Int = 0) {

    private class Antwort(val status: Int, val daten: ByteArray, val art: String = "application/json; charset=utf-8")

    /** Anmelde-Token der Kassenseite (Inhaber); die Seite legt es in `localStorage` ab. */
    val token = "anmeldung-" + UUID.randomUUID()
    private var server: HttpServer? = null

    // Registrierkasse
    private var geheimnis: String? = null
    private var kassen = 0
    var kassenId: String? = null; private set
    private var aesSchluessel: String? = null
    private var nummer = 0L
    private var umsatz = 0L
    private var letzterJws: String? = null
    private var letzteZeit: String? = null
    private var status = "active"
    private var zertSerie: String? = null
    private val zertifikate = LinkedHashMap<String, String>()
    private val empfangen = ArrayList<JSONObject>()
    private val auftraege = LinkedHashMap<Long, JSONObject>()
    private var naechsterAuftrag = 1L

    // Update
    private var update: JSONObject? = null
    private var paket = ByteArray(0)

    val adresse get() = "http://127.0.0.1:$port"

    init { starten() }

    /** Startet den Server (nach [stoppen] wieder auf demselben Port). */
    fun starten() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { behandeln(it) }
            start()
        }
        port = server!!.address.port
    }

    /** Hält den Server an: die Kasse ist offline. */
    fun stoppen() { server?.stop(0); server = null }

    /** Hebt die Kopplung auf: jeder Aufruf mit dem alten Geheimnis bekommt 401. */
    @Synchronized fun kopplungAufheben() { geheimnis = null }

    /** Legt einen Signierauftrag an (Beträge in Cent je Feld, z. B. `normal`); liefert seine Nummer. */
    @Synchronized fun auftrag(betraege: JSONObject, art: String = "normal"): Long {
        val id = naechsterAuftrag++
        auftraege[id] = JSONObject().put("id", id).put("type", art).put("amounts", betraege)
        return id
    }

    /** Stand der Registrierkasse, wie `GET rksv/register` ihn liefert. */
    @Synchronized fun stand(): JSONObject = zustand()

    /** Die angenommenen Belege, wie hochgeladen. */
    @Synchronized fun belege(): List<JSONObject> = ArrayList(empfangen)

    /** Die offenen Aufträge. */
    @Synchronized fun offeneAuftraege(): List<Long> = auftraege.keys.toList()

    /** Stellt ein Update bereit; [signaturFalsch] bzw. [paketFalsch] verderben Signatur oder Paket absichtlich. */
    @Synchronized fun updateBereitstellen(
        version: String, datei: ByteArray, hinweise: String = "",
        signaturFalsch: Boolean = false, paketFalsch: Boolean = false,
    ) {
        val sha = MessageDigest.getInstance("SHA-256").digest(datei).joinToString("") { "%02x".format(it) }
        val signatur = Signature.getInstance("SHA256withRSA").run {
            initSign(updateSchluessel())
            update("$version\n$sha".toByteArray(Charsets.UTF_8))
            sign()
        }
        if (signaturFalsch) signatur[signatur.size / 2] = (signatur[signatur.size / 2].toInt() xor 1).toByte()
        update = JSONObject().put("version", version).put("sha256", sha)
            .put("signatur", Base64.getEncoder().encodeToString(signatur))
            .put("datei", "kasse-$version.apk").put("hinweise", hinweise)
        paket = if (paketFalsch) datei + 0x55.toByte() else datei
    }

    private fun updateSchluessel() = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(
        Base64.getMimeDecoder().decode(File("stubs/update/update-privat.pem").readLines()
            .filterNot { it.startsWith("-----") }.joinToString(""))))

    // ---- HTTP ---------------------------------------------------------------------------

    private fun behandeln(x: HttpExchange) {
        val a = try {
            val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) { beantworten(x, if (text.isBlank()) JSONObject() else JSONObject(text)) }
        } catch (e: Exception) {
            fehler(500, e.toString())
        }
        x.responseHeaders.add("Content-Type", a.art)
        x.sendResponseHeaders(a.status, if (a.daten.isEmpty()) -1 else a.daten.size.toLong())
        x.responseBody.use { it.write(a.daten) }
    }

    private fun json(o: JSONObject, status: Int = 200) = Antwort(status, o.toString().toByteArray(Charsets.UTF_8))

    private fun fehler(status: Int, meldung: String) =
        json(JSONObject().put("error", JSONObject().put("message", meldung)), status)

    private fun beantworten(x: HttpExchange, body: JSONObject): Antwort {
        val weg = x.requestMethod + " " + x.requestURI.path
        val angemeldet = x.requestHeaders.getFirst("Authorization") == "Bearer $token"
        val api = "/api/v1/pos/rksv/"
        when {
            weg == "GET /pos" -> return Antwort(200, seite().toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
            weg == "POST /pos/sale" -> return if (!angemeldet) fehler(401, "Nicht angemeldet.")
                else json(JSONObject().put("data", auftraege[auftrag(body.getJSONObject("amounts"))]))
            weg == "GET /downloads/kasse-android/version.json" ->
                return update?.let { json(it) } ?: fehler(404, "Kein Update.")
            weg == "GET /downloads/kasse-android/" + update?.optString("datei") ->
                return Antwort(200, paket, "application/vnd.android.package-archive")
            weg == "POST ${api}pair" -> {
                if (!angemeldet) return fehler(401, "Bitte als Inhaber oder Filialleitung anmelden.")
                if (kassenId == null || status == "closed") neueKasse()
                geheimnis = "geheim-" + UUID.randomUUID()
                return json(JSONObject().put("secret", geheimnis).put("data", zustand()))
            }
            !weg.contains(api) -> return fehler(404, "Nicht gefunden: $weg")
            geheimnis == null || x.requestHeaders.getFirst("X-Rksv-Secret") != geheimnis ->
                return fehler(401, "Dieses Gerät ist nicht (mehr) gekoppelt.")
        }
        return when (weg) {
            "GET ${api}register" -> json(JSONObject().put("data", zustand()))
            "POST ${api}certificate" -> zertifikat(body)
            "GET ${api}jobs" -> json(JSONObject().put("data", JSONArray(auftraege.values)))
            "POST ${api}receipts" -> belegeAnnehmen(body.getJSONArray("receipts"))
            "GET ${api}register/dep" -> json(JSONObject().put("dep",
                Dep.erstellen(empfangen.map { it.getString("jws") }) { zertifikate[it.uppercase()] }))
            else -> fehler(404, "Nicht gefunden: $weg")
        }
    }

    // ---- Registrierkasse -----------------------------------------------------------------

    /** Eine neue Registrierkasse (die erste oder nach dem Schlussbeleg der alten). */
    private fun neueKasse() {
        kassenId = "KASSE-" + ++kassen
        aesSchluessel = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        nummer = 0; umsatz = 0; letzterJws = null; letzteZeit = null; status = "active"
        zertSerie = null; zertifikate.clear(); empfangen.clear()
    }

    private fun zustand() = JSONObject().put("register_id", kassenId).put("aes_key", aesSchluessel)
        .put("last_sequence", nummer).put("turnover_cents", umsatz)
        .put("last_jws", letzterJws ?: JSONObject.NULL).put("last_signed_at", letzteZeit ?: JSONObject.NULL)
        .put("status", status).put("cert_serial", zertSerie ?: JSONObject.NULL)

    /** Liest die Serie aus dem Zertifikat; eine andere als die gemeldete nur mit `swap`. */
    private fun zertifikat(body: JSONObject): Antwort {
        val b64 = body.getString("cert")
        val zert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))) as X509Certificate
        val serie = zert.serialNumber.toString(16).uppercase().trimStart('0').ifEmpty { "0" }
        if (zertSerie != null && serie != zertSerie && !body.optBoolean("swap"))
            return fehler(422, "Für die Kasse $kassenId ist bereits das Zertifikat $zertSerie gemeldet.")
        zertSerie = serie
        zertifikate[serie] = b64
        return json(JSONObject().put("data", zustand()))
    }

    /** Nimmt jeden Beleg an, dessen Nummer auf den letzten folgt; Stand, Umsatz und Status aus dem JWS. */
    private fun belegeAnnehmen(liste: JSONArray): Antwort {
        val angenommen = JSONArray()
        for (i in 0 until liste.length()) {
            val b = liste.getJSONObject(i)
            val uuid = b.getString("device_uuid")
            val jws = b.getString("jws")
            // Schon angenommen (Antwort ging verloren): erneut bestätigen.
            if (empfangen.any { it.getString("device_uuid") == uuid }) {
                angenommen.put(JSONObject().put("device_uuid", uuid)); continue
            }
            val f = String(RksvCodec.b64UrlDecode(jws.split('.')[1]), Charsets.UTF_8).split('_')
            if (f.size != 13 || f[2] != kassenId || f[3] != (nummer + 1).toString()) continue
            val summe = (5..9).sumOf { RksvCodec.cent(f[it]) }
            val order = b.optJSONObject("order")
            if (order != null && order.optLong("total_cents") != summe) {
                return json(JSONObject().put("accepted", angenommen).put("error", JSONObject()
                    .put("message", "Offline-Verkauf: Bestellsumme ${RksvCodec.betrag(order.optLong("total_cents"))} " +
                        "passt nicht zum Beleg Nr. ${f[3]} (${RksvCodec.betrag(summe)}).")
                    .put("device_uuid", uuid)), 422)
            }
            umsatz = when (f[10]) {
                "VFJB" -> umsatz                // Trainingsbeleg
                "U1RP" -> umsatz + summe        // Stornobeleg
                else -> RksvCodec.zaehlerEntschluesseln(f[10], f[2], f[3], Base64.getDecoder().decode(aesSchluessel))
            }
            nummer++
            letzterJws = jws
            letzteZeit = f[4]
            status = when {
                b.optString("type") == "close" -> "closed"
                RksvCodec.istAusgefallen(jws) -> "outage"
                else -> "active"
            }
            if (!b.isNull("receipt_id")) auftraege.remove(b.getLong("receipt_id"))
            empfangen.add(b)
            angenommen.put(JSONObject().put("device_uuid", uuid))
        }
        return json(JSONObject().put("accepted", angenommen))
    }

    // ---- Kassenseite -----------------------------------------------------------------------

    /** Eine schlichte Kassenseite: Anmeldung, Verkauf online (Auftrag am Server) oder offline, Bon, Lade. */
    private fun seite() = """
        <!doctype html>
        <html lang="de"><head><meta charset="utf-8"><title>Kasse</title></head>
        <body>
        <h1>Kasse</h1>
        <p id="status">Status unbekannt</p>
        <p><button onclick="anmelden()">Als Inhaber anmelden</button>
           <button onclick="localStorage.removeItem('sf_pos_token')">Abmelden</button></p>
        <p>Betrag (Cent) <input id="cent" value="1200"> Steuersatz %
           <select id="satz"><option>20</option><option>10</option><option>13</option><option>0</option><option>19</option></select></p>
        <p><button onclick="online()">Verkauf (online)</button>
           <button onclick="offline()">Verkauf (offline)</button>
           <button onclick="bon()">Bon drucken</button>
           <button onclick="senden({type: 'drawer'})">Lade öffnen</button>
           <button onclick="senden({type: 'rksv'})">Belege signieren</button></p>
        <pre id="antwort"></pre>
        <script>
        var felder = {'20': 'normal', '10': 'reduced1', '13': 'reduced2', '0': 'zero', '19': 'special'};
        var hoert = false, nr = 0;
        function senden(m) {
          var w = window.chrome && window.chrome.webview;
          if (!w) { zeigen({fehler: 'Keine Kasse-App'}); return; }
          if (!hoert) { hoert = true; w.addEventListener('message', function (e) { empfangen(e.data); }); }
          w.postMessage(m);
        }
        function empfangen(m) {
          if (m.type === 'kasse-status') document.getElementById('status').textContent =
            (m.online ? 'online' : 'offline') + ', offen: ' + m.offen + (m.karte ? ', Karte bereit' : '') + (m.ausfall ? ', Ausfall' : '');
          else zeigen(m);
        }
        function zeigen(m) { document.getElementById('antwort').textContent = JSON.stringify(m, null, 2); }
        function anmelden() { localStorage.setItem('sf_pos_token', '$token'); }
        function cent() { return parseInt(document.getElementById('cent').value, 10); }
        function satz() { return document.getElementById('satz').value; }
        function online() {
          var a = {}; a[felder[satz()]] = cent();
          fetch('/pos/sale', {method: 'POST', body: JSON.stringify({amounts: a}), headers: {
            'Content-Type': 'application/json', 'Authorization': 'Bearer ' + localStorage.getItem('sf_pos_token')}})
            .then(function (r) { return r.json(); }).then(function (j) { zeigen(j); senden({type: 'rksv'}); });
        }
        function offline() {
          var t = {}; t[satz()] = {gross: cent()};
          senden({type: 'offline-sale', id: 'v' + (++nr), order: {total_cents: cent(), tax_breakdown: t}});
        }
        function bon() {
          var euro = (cent() / 100).toFixed(2).replace('.', ',');
          senden({type: 'print', paperWidth: 80, lines: [
            {type: 'text', text: 'Musterladen', align: 'center', bold: true, size: 2},
            {type: 'line'},
            {type: 'row', left: 'Verkauf ' + satz() + ' %', right: euro},
            {type: 'row', left: 'Summe', right: euro, bold: true},
            {type: 'feed', lines: 1},
            {type: 'qr', content: 'Bon ' + Date.now()},
            {type: 'cut'}]});
        }
        </script>
        </body></html>
    """.trimIndent()
}
