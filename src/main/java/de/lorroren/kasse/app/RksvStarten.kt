/*
 * Starts the signing setup only by running the PIN prompt.
 */
package de.lorroren.kasse.app

internal suspend fun MainActivity.rksvStarten() {
    pinAbfragen()
}
