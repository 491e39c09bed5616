/*
 * Sends system broadcasts to the app and checks whether the till is started. After an app update
 * it always starts, and after a boot it starts only when the till is set as the home screen.
 */
package de.lorroren.kasse.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartEmpfaengerTest {

    /** Schickt [aktion] wie das System an die App; liefert die danach gestartete Activity. */
    private fun senden(aktion: String): String? {
        app.sendBroadcast(Intent(aktion).setPackage(app.packageName))
        warteBis { true }
        // Null when the broadcast started no activity.
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun startNachUpdateImmerNachBootNurAlsStartbildschirm() {
        assertEquals(MainActivity::class.java.name, senden(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(null, senden(Intent.ACTION_BOOT_COMPLETED))
        Einstellungen(app).startbildschirm = true
        assertEquals(MainActivity::class.java.name, senden(Intent.ACTION_BOOT_COMPLETED))
    }
}
