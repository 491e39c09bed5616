/*
 * Moves the receipt chain to a new signing card. Pending receipts are uploaded first. If the
 * server's certificate serial differs, the new certificate is registered. The chain then switches
 * to the new card and the caller's flag is set. Finally, any outage is ended with the new card.
 */
package de.lorroren.kasse.app

import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.Kassenstand
import de.lorroren.kasse.rksv.NetzFehler
import de.lorroren.kasse.rksv.ServerApi

import java.time.LocalDateTime

import kotlin.jvm.internal.Ref

internal fun MainActivity.karteTauschen(k: Belegkette, api: ServerApi, s: Kassenstand, serie: String, certB64: String, getauscht: Ref.BooleanRef, neu: Kartensignierer) {
    k.hochladen(api)
    // If receipts are still open, the swap stops before the server or the chain is changed.
    if (s.offen.isNotEmpty())
        throw IllegalStateException("Es konnten nicht alle Belege der bisherigen Karte übertragen werden. " +
                "Bitte erneut versuchen.")
    var st = api.stand()
    if (!st.optString("cert_serial").equals(serie, true))
        st = api.zertifikatMelden(certB64, true)
    k.karteTauschen(st.getString("cert_serial"), certB64)
    // This is set before the outage is ended, so the caller knows the swap happened even if that
    // step throws.
    getauscht.element = true
    // Ausfall mit der neuen Karte beenden; Netzfehler beim anschließenden Hochladen werden ignoriert
    if (k.ausfallBeenden(neu, LocalDateTime.now()) != null) try {
        k.hochladen(api)
    } catch (_: NetzFehler) {}
}
