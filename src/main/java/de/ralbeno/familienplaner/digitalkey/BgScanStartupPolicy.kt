/*
 * Starts background scan registration only when auto-unlock is enabled and a reader identity is
 * available.
 */
package de.ralbeno.familienplaner.digitalkey

object BgScanStartupPolicy {
    fun shouldRegister(enabled: Boolean, identityAvailable: Boolean): Boolean =
        enabled && identityAvailable
}
