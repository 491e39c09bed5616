package de.lorroren.kasse.app

import de.lorroren.kasse.rksv.Kassenstand

/** Verweis auf [Kassenstand.zertifikatZu], genutzt beim Schreiben des DEP. */
class QuelleZertifikatZuReferenz(private val kassenstand: Kassenstand) : (String) -> String? {
    /**
     * Looks up at each call, not once at construction time.
     */
    override fun invoke(serie: String): String? = kassenstand.zertifikatZu(serie)
}
