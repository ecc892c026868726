package de.ralbeno.familienplaner.digitalkey

object AutoUnlockActivationPolicy {
    private val atTheDoor = setOf(
        PresenceState.PRESENT,
        PresenceState.AUTHENTICATING,
        PresenceState.AUTHENTICATED,
        PresenceState.PRESENT_COOLDOWN,
    )

    /**
     * A reader still at the door keeps its state, so switching automation on again does not
     * re-arm it; every other state resumes as ABSENT.
     */
    fun resumeState(state: PresenceState): PresenceState =
        if (state in atTheDoor) state else PresenceState.ABSENT
}
