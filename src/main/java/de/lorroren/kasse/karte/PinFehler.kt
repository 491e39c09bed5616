package de.lorroren.kasse.karte

/** Falscher PIN (Restversuche < 0 = unbekannt). Führt zur Neueingabe des PINs. */
class PinFehler(val restVersuche: Int, m: String = if (restVersuche >= 0)
    "Falscher PIN – noch $restVersuche Versuch(e)." else "Falscher PIN.") : KartenFehler(m)
