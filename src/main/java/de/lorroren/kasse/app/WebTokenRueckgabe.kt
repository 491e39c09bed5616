/*
 * Resumes a waiting coroutine with a script's string result, removing up to two layers of JSON
 * string encoding.
 */
package de.lorroren.kasse.app

import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONTokener

internal class WebTokenRueckgabe(private val k: CancellableContinuation<String?>) : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
    // Wert kommt JSON-kodiert, ggf. doppelt
    val v = try {
      value?.takeIf { it != "null" }?.let { JSONTokener(it).nextValue() as? String }
    } catch (_: Exception) { null }
    // For example, "\"abc\"" gives "abc" and then abc. A value that does not parse again is kept
    // as it is.
    val s = v?.let { try { JSONTokener(it).nextValue() as? String ?: it } catch (_: Exception) { it } }
    // An empty result becomes null.
    if (k.isActive) k.resume(s?.takeIf { it.isNotEmpty() })
  }
}
