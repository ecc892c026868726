/*
 * Stores the digital key's auto-unlock presence state in a private SharedPreferences file and
 * rebuilds an AutoUnlockSnapshot from it on every read. Every method except observe and
 * removeObserver is @Synchronized on this instance, so read-then-write steps such as readerSeen
 * cannot interleave with other calls on the same object; a second instance shares the file but not
 * the lock. Writes use apply(), which updates the in-memory preferences at once, so a snapshot
 * taken right after a write sees it. configure, activate, transition and markAbsent log the old
 * and new state. readerLost honours a guard window set by suppressMatchLost, and mayAuthenticate
 * hands enabled, state and last absence time to AutoUnlockPolicy.
 */
package de.ralbeno.familienplaner.digitalkey

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class AutoUnlockState(context: Context) {
    /**
     * The application context is used, so keeping these preferences does not hold on to the
     * Context that was passed in.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("digital_key_auto", Context.MODE_PRIVATE)

    /**
     * The listener fires for any key in this file, including diagnostic and RSSI keys, not only
     * state changes.
     */
    fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun removeObserver(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * A stored state name that PresenceState does not know becomes ERROR, and a missing one
     * becomes NOT_CONFIGURED. The RSSI fields are null when their key is absent, so a value of 0
     * is never mistaken for a reading.
     */
    @Synchronized
    fun snapshot(): AutoUnlockSnapshot = AutoUnlockSnapshot(
        enabled = prefs.getBoolean("enabled", false),
        state = runCatching { PresenceState.valueOf(prefs.getString("state", "NOT_CONFIGURED")!!) }
            .getOrDefault(PresenceState.ERROR),
        status = prefs.getString("status", "Automatische Türerkennung: Nicht eingerichtet").orEmpty(),
        associationId = prefs.getInt("association_id", -1),
        readerName = prefs.getString("reader_name", "").orEmpty(),
        readerMac = prefs.getString("reader_mac", "").orEmpty(),
        lastAbsentAtMs = prefs.getLong("last_absent_at", 0L),
        observationStatus = prefs.getString("observation_status", "Nicht angefordert") ?: "Nicht angefordert",
        associationDetails = prefs.getString("association_details", "Association fehlt") ?: "Association fehlt",
        companionServiceStatus = prefs.getString("companion_service_status", "Noch nicht gestartet")
            ?: "Noch nicht gestartet",
        lastPresenceEvent = prefs.getString("last_presence_event", "Nie") ?: "Nie",
        lastPresenceAtMs = prefs.getLong("last_presence_at", 0L),
        currentRssi = if (prefs.contains("reader_rssi")) prefs.getInt("reader_rssi", 0) else null,
        smoothedRssi = if (prefs.contains("reader_rssi_smooth")) {
            // The smoothed RSSI is stored as raw long bits because SharedPreferences has no double
            // type; readerSeen writes it with doubleToRawLongBits.
            java.lang.Double.longBitsToDouble(prefs.getLong("reader_rssi_smooth", 0L))
        } else {
            null
        },
        sessionMinRssi = if (prefs.contains("reader_rssi_min")) prefs.getInt("reader_rssi_min", 0) else null,
        sessionMaxRssi = if (prefs.contains("reader_rssi_max")) prefs.getInt("reader_rssi_max", 0) else null,
        lastReaderSeenAtMs = prefs.getLong("reader_last_seen_at", 0L),
        backgroundRegistered = prefs.getBoolean("bgscan_registered", false),
        lastRegistrationAtMs = prefs.getLong("bgscan_registered_at", 0L),
        lastRegistrationTrigger = prefs.getString("bgscan_registration_trigger", "Nie") ?: "Nie",
        lastBackgroundMatchAtMs = prefs.getLong("bgscan_last_match_at", 0L),
        lastAuthTrigger = prefs.getString("last_auth_trigger", "Nie") ?: "Nie",
    )

    @Synchronized
    fun configure(associationId: Int, readerName: String, readerMac: String) {
        // The old state is read before the edit so that the log line shows the real transition.
        val previous = snapshot().state
        prefs.edit()
            .putInt("association_id", associationId)
            .putString("reader_name", readerName)
            .putString("reader_mac", readerMac)
            .putBoolean("enabled", true)
            .putString("state", PresenceState.ABSENT.name)
            .putString("status", "Automatische Erkennung: Aktiv – Reader nicht in Reichweite")
            .apply()
        logTransition(previous, PresenceState.ABSENT, "association configured")
    }

    @Synchronized
    fun readerIdentity(readerName: String, readerMac: String) {
        prefs.edit().putString("reader_name", readerName).putString("reader_mac", readerMac).apply()
    }

    @Synchronized
    fun backgroundRegistration(success: Boolean, trigger: BgScanTrigger, detail: String) {
        prefs.edit()
            .putBoolean("bgscan_registered", success)
            .putString("bgscan_registration_trigger", trigger.name)
            .putString(
                "observation_status",
                if (success) "Gefilterter PendingIntent-Scan aktiv" else "PendingIntent-Scan nicht registriert: $detail",
            )
            .apply {
                // This apply is Kotlin's scope function on the Editor, not a save. The timestamp
                // is set only on success, so a failed registration keeps the last successful time.
                if (success) putLong("bgscan_registered_at", System.currentTimeMillis())
            }
            .apply()
    }

    @Synchronized
    fun backgroundStopped() {
        prefs.edit()
            .putBoolean("bgscan_registered", false)
            .putString("observation_status", "Nicht registriert")
            .apply()
    }

    @Synchronized
    fun backgroundMatch(now: Long) {
        prefs.edit()
            .putLong("bgscan_last_match_at", now)
            .putString("last_auth_trigger", "PENDING_INTENT_FIRST_MATCH")
            .apply()
    }

    @Synchronized
    fun pending(state: PresenceState, status: String) {
        // This switches the feature off while it records the given state and status, which differs
        // from disable's fixed DISABLED text.
        prefs.edit().putBoolean("enabled", false).putString("state", state.name).putString("status", status).apply()
    }

    @Synchronized
    fun activate(reason: String) {
        val current = snapshot()
        // Only an ABSENT result gets fresh status text; any other restored state keeps the stored
        // status.
        val restored = AutoUnlockActivationPolicy.resumeState(current.state)
        val status = if (restored == PresenceState.ABSENT) {
            "Automatische Türerkennung: Aktiv – Reader nicht in Reichweite"
        } else {
            current.status
        }
        prefs.edit().putBoolean("enabled", true).putString("state", restored.name).putString("status", status).apply()
        logTransition(current.state, restored, reason)
    }

    @Synchronized
    fun diagnostics(association: String, observation: String) {
        prefs.edit().putString("association_details", association).putString("observation_status", observation).apply()
    }

    @Synchronized
    fun service(status: String) {
        prefs.edit().putString("companion_service_status", status).apply()
    }

    @Synchronized
    fun presenceEvent(event: String, now: Long) {
        prefs.edit().putString("last_presence_event", event).putLong("last_presence_at", now).apply()
    }

    @Synchronized
    fun readerSeen(rssi: Int, now: Long) {
        val current = snapshot()
        // The first reading passes null as the previous smoothed value.
        val smoothed = RssiFilter.update(current.smoothedRssi, rssi)
        // The session minimum and maximum are folded with the new reading and stay until their
        // keys are removed; no method here clears them.
        val range = RssiRange.update(current.sessionMinRssi, current.sessionMaxRssi, rssi)
        prefs.edit()
            .putInt("reader_rssi", rssi)
            .putInt("reader_rssi_min", range.minimum)
            .putInt("reader_rssi_max", range.maximum)
            .putLong("reader_rssi_smooth", java.lang.Double.doubleToRawLongBits(smoothed))
            .putLong("reader_last_seen_at", now)
            .putString("last_presence_event", "PendingIntent BLE match")
            .putLong("last_presence_at", now)
            .apply()
    }

    @Synchronized
    fun readerLost(now: Long) {
        val current = snapshot().state
        // The default of 0 means no guard is active for any positive time.
        val suppressedUntil = prefs.getLong("match_lost_suppressed_until", 0L)
        // For example, suppressMatchLost(1000, 5000) stores 6000, so readerLost(5999) is ignored
        // and readerLost(6000) marks the reader absent. An AUTHENTICATING state ignores the loss
        // no matter what the time is.
        val duringGattGuard = current == PresenceState.AUTHENTICATING || now < suppressedUntil
        if (duringGattGuard) {
            Log.i(TAG, "PRESENCE STATE CHANGE: $current -> $current reason=MATCH_LOST ignored during GATT guard")
            // Calling another synchronized method here is allowed because JVM monitors are
            // reentrant.
            presenceEvent("PendingIntent MATCH_LOST ignoriert während Auth", now)
            return
        }
        // This sets last_absent_at, which mayAuthenticate later reads through AutoUnlockPolicy.
        markAbsent(now, "PENDING_INTENT_MATCH_LOST")
        presenceEvent("PendingIntent BLE match lost", now)
    }

    @Synchronized
    fun suppressMatchLost(now: Long, durationMs: Long) {
        // A later call replaces the guard time; it is not extended.
        prefs.edit()
            .putLong("match_lost_suppressed_until", now + durationMs)
            .apply()
        Log.i(TAG, "PRESENCE MATCH_LOST guard=${durationMs}ms reason=successful GATT authentication")
    }

    @Synchronized
    fun disable() {
        // The state is written as a literal string, and snapshot parses it back with valueOf.
        prefs.edit().putBoolean("enabled", false).putString("state", "DISABLED")
            .putString("status", "Automatische Erkennung: Aus").apply()
    }

    @Synchronized
    fun transition(state: PresenceState, status: String, reason: String = "explicit transition") {
        val previous = snapshot().state
        // The enabled flag is left unchanged, so a transition does not switch the feature on or
        // off.
        prefs.edit().putString("state", state.name).putString("status", status).apply()
        logTransition(previous, state, reason)
    }

    @Synchronized
    fun markAbsent(now: Long, reason: String) {
        val previous = snapshot().state
        prefs.edit().putLong("last_absent_at", now).putString("state", PresenceState.ABSENT.name)
            .putString("status", "Reader: Nicht in Reichweite").apply()
        logTransition(previous, PresenceState.ABSENT, reason)
    }

    @Synchronized
    fun mayAuthenticate(now: Long): Boolean {
        val value = snapshot()
        return AutoUnlockPolicy.mayAuthenticate(value.enabled, value.state, value.lastAbsentAtMs, now)
    }

    private fun logTransition(previous: PresenceState, next: PresenceState, reason: String) {
        Log.i(TAG, "PRESENCE STATE CHANGE: $previous -> $next reason=$reason")
    }

    companion object {
        private const val TAG = "DigitalKeyPresence"
        /**
         * This is a public constant of 20 seconds.
         */
        const val MIN_ABSENCE_MS = 20_000L
    }
}
