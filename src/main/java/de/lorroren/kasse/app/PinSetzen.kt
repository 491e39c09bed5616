/*
 * Passes the PIN to the card signer and returns its result, which may be null.
 */
package de.lorroren.kasse.app

import de.lorroren.kasse.karte.Kartensignierer

internal fun MainActivity.pinSetzen(k: Kartensignierer, pin: String): String? = k.pinSetzen(pin)
