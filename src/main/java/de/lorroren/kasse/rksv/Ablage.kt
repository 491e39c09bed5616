package de.lorroren.kasse.rksv

/** Wohin die [Belegkette] ihren Stand und jeden Beleg für das DEP schreibt. */
interface Ablage {
    fun speichern(stand: Kassenstand)
    fun depAnhaengen(jws: String)
}
