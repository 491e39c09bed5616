/*
 * Hands the update installation to the activity's updater and returns its result.
 */
package de.lorroren.kasse.app

internal fun MainActivity.updateInstallieren() = updater.installieren()
