package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.ServerApi
import org.json.JSONObject

/** Koppelt das Gerät mit [token] an die Kasse auf dem eingestellten Server. */
suspend fun MainActivity.koppelnAntwort(token: String): JSONObject =
    ServerApi.koppeln(einst.server, token, einst.geraetename)
