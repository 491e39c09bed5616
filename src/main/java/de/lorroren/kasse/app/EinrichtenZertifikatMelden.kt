package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.ServerApi
import org.json.JSONObject

/** Meldet das Zertifikat der Karte (Base64) beim Server. */
suspend fun einrichtenZertifikatMelden(
    api: ServerApi,
    certB64: String,
): JSONObject = api.zertifikatMelden(certB64)
