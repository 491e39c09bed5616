/*
 * Runs the print action only if the preview of the bitmaps is confirmed.
 */
package de.lorroren.kasse.app

import android.graphics.Bitmap

internal suspend fun MainActivity.druckVorschau(bilder: List<Bitmap>, drucken: () -> Unit) {
    if (dlg.vorschau(bilder))
        drucken()
}
