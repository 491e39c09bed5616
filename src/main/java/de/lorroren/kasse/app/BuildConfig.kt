package de.lorroren.kasse.app

/** Versionsangaben dieses Baus; VERSION_NAME entspricht versionName im Manifest. */
object BuildConfig {
    const val VERSION_NAME = "1.0.0"
}
