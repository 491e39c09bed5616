package de.lorroren.kasse.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Startet die Kasse nach einem App-Update oder, wenn eingestellt, bei jedem empfangenen Broadcast
class StartEmpfaenger : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == Intent.ACTION_MY_PACKAGE_REPLACED || Einstellungen(c).startbildschirm)
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context.
            // Launch failures are swallowed.
            try { c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }
}
