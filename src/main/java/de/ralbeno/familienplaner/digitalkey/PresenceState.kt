/*
 * States that automatic reader unlocking moves through, from setup and permissions to presence,
 * authentication and cooldown.
 */
package de.ralbeno.familienplaner.digitalkey

enum class PresenceState {
    NOT_CONFIGURED,
    PERMISSION_REQUIRED,
    DEVICE_SELECTION_REQUIRED,
    CONFIGURED,
    ACTIVE,
    ABSENT,
    PRESENT,
    AUTHENTICATING,
    AUTHENTICATED,
    PRESENT_COOLDOWN,
    ERROR,
    DISABLED
}
