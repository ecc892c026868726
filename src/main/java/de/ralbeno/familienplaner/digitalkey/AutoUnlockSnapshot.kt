/*
 * Holds one immutable value for the auto-unlock feature: its enabled flag, presence state, paired
 * reader, signal-strength readings and registration timestamps.
 */
package de.ralbeno.familienplaner.digitalkey

/**
 * Only the first six fields are required. The other timestamps default to 0 and the RSSI readings
 * to null. As a data class it gets equality and copy.
 */
data class AutoUnlockSnapshot(
    val enabled: Boolean,
    val state: PresenceState,
    val status: String,
    val associationId: Int,
    val readerName: String,
    val readerMac: String,
    val lastAbsentAtMs: Long,
    val observationStatus: String = "Nicht angefordert",
    val associationDetails: String = "Association fehlt",
    val companionServiceStatus: String = "Noch nicht gestartet",
    val lastPresenceEvent: String = "Nie",
    val lastPresenceAtMs: Long = 0,
    val currentRssi: Int? = null,
    val smoothedRssi: Double? = null,
    val sessionMinRssi: Int? = null,
    val sessionMaxRssi: Int? = null,
    val lastReaderSeenAtMs: Long = 0,
    val backgroundRegistered: Boolean = false,
    val lastRegistrationAtMs: Long = 0,
    val lastRegistrationTrigger: String = "Nie",
    val lastBackgroundMatchAtMs: Long = 0,
    val lastAuthTrigger: String = "Nie"
)
