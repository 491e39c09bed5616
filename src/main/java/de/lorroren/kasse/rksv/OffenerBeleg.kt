/*
 * One open receipt that converts to a JSON object and back; json() writes the nullable AuftragId
 * and Auftrag as JSON null, and aus() maps those back to null.
 */
package de.lorroren.kasse.rksv

import org.json.JSONObject

class OffenerBeleg(
    val uuid: String,
    val auftragId: Long?,
    val art: String,
    val jws: String,
    val nummer: Long,
    var auftrag: String? = null
) {
    fun json(): JSONObject = JSONObject()
        .put("Uuid", uuid).put("AuftragId", auftragId ?: JSONObject.NULL)
        .put("Art", art).put("Jws", jws).put("Nummer", nummer)
        .put("Auftrag", auftrag ?: JSONObject.NULL)

    companion object {
        // Required keys use get accessors, so a missing one throws JSONException.
        fun aus(o: JSONObject) = OffenerBeleg(
            o.getString("Uuid"),
            if (o.isNull("AuftragId")) null else o.getLong("AuftragId"),
            o.getString("Art"), o.getString("Jws"), o.getLong("Nummer"),
            if (o.isNull("Auftrag")) null else o.getString("Auftrag")
        )
    }
}
