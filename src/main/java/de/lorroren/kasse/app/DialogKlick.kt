/*
 * On a button click, copies the text field's current text into the shared ref, so the dismiss
 * handler can later pass it on.
 */
package de.lorroren.kasse.app

import android.content.DialogInterface
import android.widget.EditText

import kotlin.jvm.internal.Ref

internal class DialogKlick(private val ergebnis: Ref.ObjectRef<String?>,
                                     private val feld: EditText) : DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface?, which: Int) {
              ergebnis.element = feld.text.toString()
            }
}
