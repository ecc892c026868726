package de.ralbeno.familienplaner.digitalkey

object AutoUnlockPolicy {
    /**
     * Only an enabled flow whose reader has been absent for at least MIN_ABSENCE_MS may
     * authenticate, so a reader that stays at the door or comes back too soon waits for a new
     * approach.
     */
    fun mayAuthenticate(enabled: Boolean, state: PresenceState, lastAbsentAtMs: Long, now: Long): Boolean =
        enabled && state == PresenceState.ABSENT && now - lastAbsentAtMs >= AutoUnlockState.MIN_ABSENCE_MS
}
