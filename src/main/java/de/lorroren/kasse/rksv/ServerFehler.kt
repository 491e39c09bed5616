package de.lorroren.kasse.rksv

import org.json.JSONObject

/** Ein Fehler, den der Server mit Antwort geliefert hat. */
class ServerFehler(val status: Int, m: String, val antwort: JSONObject?) : Exception(m)
