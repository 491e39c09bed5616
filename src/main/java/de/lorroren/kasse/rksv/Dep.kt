package de.lorroren.kasse.rksv

import org.json.JSONArray
import org.json.JSONObject

/** DEP-Export: die kompakten Belege der Kasse, nach der Serie ihres Signaturzertifikats
 *  gruppiert. Die Belege werden unverändert übernommen. */
object Dep {

    /** Serie (Zertifikatnummer) eines kompakten Belegs, aus dessen Nutzdaten gelesen.
     *  Leerer String, wenn der Beleg nicht lesbar ist. */
    fun serie(jws: String): String {
        val teile = jws.split('.')
        if (teile.size != 3) return ""
        val claims = String(
            RksvCodec.b64UrlDecode(teile[1]), Charsets.UTF_8
        ).split('_')
        return if (claims.size == 13) claims[11] else ""
    }

    /** JSON-Dokument des DEP. Aufeinanderfolgende Belege derselben Serie landen in einer
     *  Gruppe, Reihenfolge wie übergeben. */
    fun erstellen(belege: List<String>, zertifikat: (serie: String) -> String?): JSONObject {
        val gruppen = JSONArray()
        var aktuelle: JSONArray? = null
        var aktuelleSerie: String? = null
        for (jws in belege) {
            val serie = serie(jws)
            // neue Gruppe, sobald die Serie wechselt
            if (aktuelle == null || !serie.equals(aktuelleSerie, true)) {
                aktuelle = JSONArray()
                gruppen.put(JSONObject()
                    .put("Signaturzertifikat", zertifikat(serie) ?: "")
                    .put("Zertifizierungsstellen", JSONArray())
                    .put("Belege-kompakt", aktuelle))
                aktuelleSerie = serie
            }
            aktuelle.put(jws)
        }
        return JSONObject().put("Belege-Gruppe", gruppen)
    }

    /** Alle kompakten Belege eines DEP-Dokuments. */
    fun belege(dep: JSONObject): List<String> {
        val liste = ArrayList<String>()
        val gruppen = dep.getJSONArray("Belege-Gruppe")
        for (i in 0 until gruppen.length()) {
            val gruppe = gruppen.getJSONObject(i)
            val belege = gruppe.getJSONArray("Belege-kompakt")
            for (j in 0 until belege.length()) liste.add(belege.getString(j))
        }
        return liste
    }

    /** Je Gruppe die Serie (Zertifikatnummer) des Zertifikats, mit dem sie signiert ist. */
    fun karten(dep: JSONObject): List<String> {
        val liste = ArrayList<String>()
        val gruppen = dep.getJSONArray("Belege-Gruppe")
        for (i in 0 until gruppen.length()) {
            val belege = gruppen.getJSONObject(i).getJSONArray("Belege-kompakt")
            if (belege.length() > 0) liste.add(serie(belege.getString(0)))
        }
        return liste
    }
}
