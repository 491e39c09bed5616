package de.lorroren.kasse.rksv

import java.io.IOException

/** Netzwerkfehler mit Meldung. */
class NetzFehler(m: String) : IOException(m)
