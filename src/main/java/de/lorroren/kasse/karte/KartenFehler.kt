package de.lorroren.kasse.karte

/** Fehler beim Umgang mit der Karte bzw. dem Kartenleser. */
open class KartenFehler(m: String) : Exception(m)
