/*
 * Dismisses the dialog when invoked, whether or not a throwable is passed.
 */
package de.lorroren.kasse.app

import android.app.AlertDialog

internal class DialogSchliessen(private val dialog: AlertDialog) : (Throwable?) -> Unit {
      override fun invoke(e: Throwable?) {
              dialog.dismiss()
            }
}
