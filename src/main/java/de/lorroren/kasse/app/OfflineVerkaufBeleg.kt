package de.lorroren.kasse.app

import de.lorroren.kasse.karte.Kartensignierer
import de.lorroren.kasse.rksv.Belegkette
import de.lorroren.kasse.rksv.OffenerBeleg

import java.time.LocalDateTime

import org.json.JSONObject

/** Erstellt einen normalen Beleg für einen Offline-Verkauf; die Bestellung wird als JSON mitgegeben. */
internal fun MainActivity.offlineVerkaufBeleg(k: Belegkette, betraege: LongArray, signierer: Kartensignierer,
                                              order: JSONObject): OffenerBeleg =
    k.erstellen("normal", betraege, null,
        signierer, LocalDateTime.now(), order.toString())
