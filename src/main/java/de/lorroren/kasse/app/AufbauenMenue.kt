/*
 * Suspending MainActivity extension whose only work is to call menueZeigen and wait for it to
 * finish.
 */
package de.lorroren.kasse.app

suspend fun MainActivity.aufbauenMenue() {
    menueZeigen()
}
