/*
 * Resumes the waiting coroutine with the value held in the shared ref when the dialog is
 * dismissed, whether or not a button stored text there first.
 */
package de.lorroren.kasse.app

import android.content.DialogInterface

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class DialogErgebnis(private val k: CancellableContinuation<String?>,
                                        private val ergebnis: Ref.ObjectRef<String?>
) : DialogInterface.OnDismissListener {
      override fun onDismiss(dialog: DialogInterface?) {
              // Skips the resume if the coroutine was already resumed or cancelled, so a second
              // resume cannot throw.
              if (k.isActive)
                        k.resume(ergebnis.element)
            }
}
