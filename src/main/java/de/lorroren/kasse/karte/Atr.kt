package de.lorroren.kasse.karte

/**
 * Wertet den ATR (Answer To Reset) einer Chipkarte aus.
 *
 * Aus dem ATR ergibt sich, mit welcher Übertragungsweise die Karte umzugehen ist
 * (Protokoll T=0 oder T=1) und welche Kommunikationsparameter gelten.
 */
class Atr(b: ByteArray) {
    /** Maximale Informationseinheit im T=1-Protokoll. */
    var ifsc: Int = 32
        private set
    /** Inverse Konvention (TS = 3F). */
    val inverse = b.isNotEmpty() && (b[0].toInt() and 0xFF) == 0x3F

    var ta1: Int? = null
        private set
    var tc1: Int? = null
        private set
    var ta2: Int? = null
        private set
    var tb3: Int? = null
        private set
    /** true, wenn die Karte das T=1-Protokoll verwendet (aus TD bzw. TA2). */
    var t1: Boolean = false
        private set

    init {
        if (b.size >= 2) parse(b)
    }

    private fun parse(b: ByteArray) {
        var pos = 2
        fun nimm(): Int? = if (pos < b.size) b[pos++].toInt() and 0xFF else null

        // Y1 is the high nibble of T0; its bits 1, 2, 4 and 8 announce TA, TB, TC and TD, read in
        // that order. A byte cut off by a short ATR becomes null.
        var y = (b[1].toInt() and 0xF0) shr 4
        var td = -1
        var ifsGelesen = 0
        var td1Protokoll = 0
        var i = 1
        while (true) {
            val ta = if (y and 1 != 0) nimm() else null
            val tb = if (y and 2 != 0) nimm() else null
            val tc = if (y and 4 != 0) nimm() else null
            val tdByte = if (y and 8 != 0) nimm() else null
            // Gruppe 1: TA1/TC1, Gruppe 2: TA2, danach die erste Gruppe nach T=1: IFSC und TB3
            if (i == 1) { ta1 = ta; tc1 = tc }
            else if (i == 2) { ta2 = ta }
            else if (td == 1 && ifsGelesen == 0) {
                // Only the first group after a TD naming T=1 is used. Without TA, 0x20 (32) is the
                // default.
                ifsc = ta ?: 0x20
                tb3 = tb
                ifsGelesen = 1
            }
            if (tdByte == null) break
            td = tdByte and 0x0F
            // Only TD1 is kept as the first offered protocol; later TDs only steer group
            // selection.
            if (i == 1) td1Protokoll = td
            y = (tdByte and 0xF0) shr 4
            i++
        }
        val ta2v = ta2
        // TA2, when present, fixes the protocol in its low nibble. Otherwise the protocol named by
        // TD1 is used.
        t1 = if (ta2v != null) (ta2v and 0x0F) == 1 else td1Protokoll == 1
    }
}
