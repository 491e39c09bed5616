/*
 * Exposes each app setting as a property that reads from and writes to the private
 * SharedPreferences file "einstellungen", applying a default on read when a key is absent. Writes
 * use apply(), which updates the in-memory values at once and saves to disk in the background.
 */
package de.lorroren.kasse.app

import android.content.Context
import android.os.Build

/** Die Einstellungen der App (SharedPreferences). */
class Einstellungen(context: Context) {
    /**
     * One file holds all settings; MODE_PRIVATE limits it to this app.
     */
    private val p = context.getSharedPreferences("einstellungen", Context.MODE_PRIVATE)

    /** Basisadresse des Kassenservers. */
    var server: String
        get() = p.getString("server", null) ?: "http://localhost"
        set(v) = p.edit().putString("server", v).apply()
    /**
     * null until first stored; there is no default.
     */
    var letzteVersion: String?
        get() = p.getString("letzteVersion", null)
        set(v) = p.edit().putString("letzteVersion", v).apply()
    /**
     * Falls back to the device's Build.MODEL until a name is stored.
     */
    var geraetename: String
        get() = p.getString("geraetename", null) ?: Build.MODEL
        set(v) = p.edit().putString("geraetename", v).apply()
    /** Papierbreite in mm: 58, 80 oder 0 = wie von der Kasse gesendet. */
    var papier: Int
        get() = p.getInt("papier", 0)
        set(v) = p.edit().putInt("papier", v).apply()
    /**
     * Cutting is on by default, while vorschau and startbildschirm default to false.
     */
    var schneiden: Boolean
        get() = p.getBoolean("schneiden", true)
        set(v) = p.edit().putBoolean("schneiden", v).apply()
    var vorschau: Boolean
        get() = p.getBoolean("vorschau", false)
        set(v) = p.edit().putBoolean("vorschau", v).apply()
    var startbildschirm: Boolean
        get() = p.getBoolean("startbildschirm", false)
        set(v) = p.edit().putBoolean("startbildschirm", v).apply()
    /** Schlüssel aus Drucker.ARTEN. */
    var druckerArt: String
        get() = p.getString("druckerArt", null) ?: "keiner"
        set(v) = p.edit().putString("druckerArt", v).apply()
    /**
     * Empty by default; Drucker reads it as "vvvv:pppp" for USB, host[:port] for network and a
     * device address for Bluetooth.
     */
    var druckerAdresse: String
        get() = p.getString("druckerAdresse", null) ?: ""
        set(v) = p.edit().putString("druckerAdresse", v).apply()
}
