/*
 * Decides whether the reader's background scan should be registered and, if so, hands off to
 * DigitalKeyBackgroundScanner.start. It reads an AutoUnlockState snapshot and gives up at once
 * when automation is disabled. On Tiramisu or later, a blank reader MAC is first filled in from
 * the stored companion association. BgScanStartupPolicy then makes the final decision, and a
 * refusal is recorded in the state before false is returned.
 */
package de.ralbeno.familienplaner.digitalkey

import android.companion.CompanionDeviceManager
import android.content.Context
import android.os.Build
import android.util.Log

object DigitalKeyBackgroundInitializer {
    private const val TAG = "DigitalKeyPresence"

    fun ensureRegistered(context: Context, trigger: BgScanTrigger): Boolean {
        val app = context.applicationContext
        val state = AutoUnlockState(app)
        val before = state.snapshot()
        if (!before.enabled) {
            Log.i(TAG, "BGSCAN REGISTER skipped=automation_disabled trigger=$trigger")
            return false
        }

        var snapshot = before
        // Restore a missing reader identity from the existing companion association.
        val identityWasMissing = before.readerMac.isBlank()
        // Only a non-negative stored associationId is looked up, and deviceMacAddress on
        // AssociationInfo requires Tiramisu, so older devices skip this restore.
        if (identityWasMissing && before.associationId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // runCatching turns any failure of the system-service lookup into null, so the
            // identity simply stays blank and the policy check below rejects it.
            val association = runCatching {
                val manager = app.getSystemService(CompanionDeviceManager::class.java)
                manager.myAssociations.firstOrNull { it.id == before.associationId }
            }.getOrNull()
            val mac = association?.deviceMacAddress?.toString()
            if (mac != null) {
                state.readerIdentity(association?.displayName?.toString().orEmpty(), mac)
                // Re-read the snapshot so the identity check below sees the newly stored name and
                // MAC instead of the stale values.
                snapshot = state.snapshot()
                Log.i(TAG, "BGSCAN identity migrated from existing association")
            }
        }

        // A migrated association with no displayName stores an empty name, so it still fails here
        // even though the MAC is now set.
        val identityAvailable = snapshot.readerMac.isNotBlank() &&
            snapshot.readerName.startsWith("Access Reader ")
        if (!BgScanStartupPolicy.shouldRegister(snapshot.enabled, identityAvailable)) {
            state.backgroundRegistration(false, trigger, "Reader-Identität fehlt")
            Log.e(TAG, "BGSCAN REGISTER failed=reader_identity_missing trigger=$trigger")
            return false
        }
        return DigitalKeyBackgroundScanner.start(app, trigger)
    }
}
