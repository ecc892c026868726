/*
 * Pins the automation rules without any Bluetooth traffic: the absence gate, which states survive
 * re-activation, ignored match-lost events, RSSI smoothing and which status text the screen shows
 * first. AutoUnlockState runs on Robolectric's application, and each test drives it with
 * transitions and timestamps that the test passes in.
 */
package de.ralbeno.familienplaner.digitalkey

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoUnlockRulesTest {
    private val state = AutoUnlockState(RuntimeEnvironment.getApplication())

    @Test
    fun authenticationNeedsEnabledAbsenceOfAtLeast20Seconds() {
        // 1_000 to 21_000 is 20_000 ms of absence and passes, while 20_999 is 1 ms short, which
        // pins the minimum at 20_000 ms.
        assertTrue(AutoUnlockPolicy.mayAuthenticate(true, PresenceState.ABSENT, 1_000, 21_000))
        assertFalse(AutoUnlockPolicy.mayAuthenticate(true, PresenceState.ABSENT, 1_000, 20_999))
        assertFalse(AutoUnlockPolicy.mayAuthenticate(false, PresenceState.ABSENT, 1_000, 99_000))
        assertFalse(AutoUnlockPolicy.mayAuthenticate(true, PresenceState.PRESENT_COOLDOWN, 1_000, 99_000))
    }

    @Test
    fun activationResumesAReaderAtTheDoorAndOtherwiseAbsent() {
        val atTheDoor = listOf(PresenceState.PRESENT, PresenceState.AUTHENTICATING, PresenceState.AUTHENTICATED, PresenceState.PRESENT_COOLDOWN)
        PresenceState.values().forEach {
            assertEquals(if (it in atTheDoor) it else PresenceState.ABSENT, AutoUnlockActivationPolicy.resumeState(it))
        }
        // resumeState alone would keep AUTHENTICATED, yet disabling first makes activate end in
        // ABSENT with the ready status.
        state.transition(PresenceState.AUTHENTICATED, "Proof übertragen")
        state.disable()
        state.activate("again")
        assertEquals(PresenceState.ABSENT, state.snapshot().state)
        assertEquals("Automatische Türerkennung: Aktiv – Reader nicht in Reichweite", state.snapshot().status)
        // A cooldown that is set while enabled survives activate, together with its status text.
        state.transition(PresenceState.PRESENT_COOLDOWN, "Cooldown")
        state.activate("again")
        assertEquals(true to "Cooldown", state.snapshot().let { it.enabled to it.status })
    }

    @Test
    fun matchLostIsIgnoredDuringAuthenticationAndTheGuard() {
        state.configure(1, "Access Reader 1", "AA:BB:CC:DD:EE:01")
        state.transition(PresenceState.AUTHENTICATING, "läuft")
        // A loss while authenticating leaves the state unchanged.
        state.readerLost(500)
        assertEquals(PresenceState.AUTHENTICATING, state.snapshot().state)
        state.transition(PresenceState.AUTHENTICATED, "gesendet")
        // The guard runs from 1_000 for 5_000 ms: a loss at 5_999 is only logged, and one at 6_000
        // makes the reader absent and stamps lastAbsentAtMs.
        state.suppressMatchLost(1_000, 5_000)
        state.readerLost(5_999)
        assertEquals(PresenceState.AUTHENTICATED, state.snapshot().state)
        assertEquals("PendingIntent MATCH_LOST ignoriert während Auth", state.snapshot().lastPresenceEvent)
        state.readerLost(6_000)
        val absent = state.snapshot()
        assertEquals(listOf(PresenceState.ABSENT, 6_000L, "Reader: Nicht in Reichweite"), listOf(absent.state, absent.lastAbsentAtMs, absent.status))
        // 25_999 − 6_000 = 19_999 ms is too short; 26_000 gives the full 20_000.
        assertFalse(state.mayAuthenticate(25_999))
        assertTrue(state.mayAuthenticate(26_000))
    }

    @Test
    fun readerSeenSmoothsRssiAndTracksItsRange() {
        state.readerSeen(-60, 10)
        assertEquals(listOf(-60, -60.0, -60, -60), state.snapshot().let { listOf(it.currentRssi, it.smoothedRssi, it.sessionMinRssi, it.sessionMaxRssi) })
        // The smoothed value moves a quarter of the way to the new reading: −60 + 0.25 × (−80 −
        // (−60)) = −65.0. Min and max keep −80 and −60.
        state.readerSeen(-80, 20)
        val seen = state.snapshot()
        assertEquals(listOf(-80, -65.0, -80, -60, 20L), listOf(seen.currentRssi, seen.smoothedRssi, seen.sessionMinRssi, seen.sessionMaxRssi, seen.lastReaderSeenAtMs))
    }

    @Test
    fun autoUiPrecedence() {
        // Every case shares the message Meldung and has no key; only the flag, the state and the
        // association vary.
        fun render(enabled: Boolean, state: PresenceState, association: Boolean = true) =
            DigitalKeyAutoUi.render(AutoUnlockSnapshot(enabled, state, "Meldung", 1, "", "", 0), association, false)
        // A missing association outranks an error, a disabled flow shows not set up, and only an
        // enabled error shows its message.
        assertEquals("⚠ Reader-Verknüpfung erforderlich", render(false, PresenceState.ERROR, association = false).automaticStatus)
        assertEquals("○ Nicht eingerichtet", render(false, PresenceState.ERROR).automaticStatus)
        assertEquals("❌ Meldung", render(true, PresenceState.ERROR).automaticStatus)
        assertEquals("✓ Aktiv\nMeldung", render(true, PresenceState.PRESENT).automaticStatus)
        assertEquals("🔐 Identität wird geprüft …", render(false, PresenceState.AUTHENTICATING).doorStatus)
        assertEquals("○ Nicht in Reichweite", render(true, PresenceState.DISABLED).doorStatus)
        assertEquals("Digitaler Hausschlüssel", render(true, PresenceState.ABSENT).keyHeadline)
    }
}
