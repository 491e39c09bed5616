package de.lorroren.kasse.app

import de.lorroren.kasse.karte.Signaturkarte
import de.lorroren.kasse.rksv.B64

/**
 * Öffnet die Karte über den Kartenleser und liest Seriennummer, Zertifikat
 * (Base64) und bei veralteten Karten den Kartentyp aus.
 */
suspend fun MainActivity.kartenDaten(): Triple<String, String, String?> =
    Signaturkarte.oeffnen(leser.oeffnen()).use { karte ->
        Triple(
            karte.seriennummer(),
            B64.encode(karte.zertifikat()),
            if (karte.veraltet) karte.kartentyp else null,
        )
    }
