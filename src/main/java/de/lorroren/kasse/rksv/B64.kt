package de.lorroren.kasse.rksv

import java.util.Base64

/** Standard-Base64 mit Auffüllung und ohne Zeilenumbrüche (base64url bildet [RksvCodec] daraus). */
object B64 {
    fun encode(daten: ByteArray): String = Base64.getEncoder().encodeToString(daten)
    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
}
