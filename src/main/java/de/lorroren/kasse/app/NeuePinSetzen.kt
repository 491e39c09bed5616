package de.lorroren.kasse.app

import de.lorroren.kasse.karte.Kartensignierer

/** Setzt auf der neuen Karte die PIN [pin]. */
suspend fun neuePinSetzen(neu: Kartensignierer, pin: String): String? =
    neu.pinSetzen(pin)
