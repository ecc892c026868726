/*
 * Handles background BLE scan results delivered by PendingIntent and, when the configured reader
 * is found and automation allows it, runs an automatic authentication. Each delivery builds a
 * fresh AutoUnlockState and records scan errors, reader loss or sightings in it. It then checks
 * the snapshot's enabled flag, the reader MAC and the name prefix. For an eligible match it keeps
 * the broadcast open with goAsync and starts a BleReaderClient. The attempt ends in one local
 * finish routine, reached from proof written, error, disconnect or an AUTH_TIMEOUT_MS timer on the
 * main looper.
 */
package de.ralbeno.familienplaner.digitalkey

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

class DigitalKeyScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DigitalKeyBackgroundScanner.ACTION_SCAN_RESULT) return
        Log.i(TAG, "BGSCAN RECEIVER invoked")
        val automation = AutoUnlockState(context)
        val now = System.currentTimeMillis()
        // A missing error extra defaults to 0, which is treated as no error.
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (errorCode != 0) {
            automation.transition(PresenceState.ERROR, "Reader-Hintergrundsuche fehlgeschlagen ($errorCode)")
            Log.e(TAG, "PENDING SCAN error=$errorCode")
            return
        }
        val callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 0)
        // The typed overload exists only from API 33, so older versions use the deprecated one; a
        // missing list becomes empty through orEmpty.
        val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }.orEmpty()
        // This is a bit test, so a callback type that combines MATCH_LOST with other flags still
        // counts as a loss. Loss is recorded even when automation is disabled, because the enabled
        // check comes later.
        if (callbackType and ScanSettings.CALLBACK_TYPE_MATCH_LOST != 0) {
            Log.i(TAG, "PRESENCE DELIVERY: SCAN_RECEIVER event=MATCH_LOST")
            automation.readerLost(now)
            Log.i(TAG, "PENDING SCAN reader lost; absence recorded")
            return
        }
        // The strongest signal wins: RSSI values of -70 and -55 pick -55. An empty list returns
        // without any state change.
        val best = results.maxByOrNull { it.rssi } ?: return
        Log.i(TAG, "PRESENCE DELIVERY: SCAN_RECEIVER event=FIRST_MATCH")
        val snapshot = automation.snapshot()
        if (!snapshot.enabled) {
            Log.i(TAG, "BGSCAN RECEIVER ignored=automation_disabled")
            return
        }
        val configuredMac = snapshot.readerMac
        val name = best.scanRecord?.deviceName ?: best.device.name.orEmpty()
        // A blank configured MAC rejects every result instead of matching any device; the address
        // comparison ignores case.
        if (configuredMac.isBlank() || !best.device.address.equals(configuredMac, ignoreCase = true) || !name.startsWith("Access Reader ")) {
            Log.w(TAG, "PENDING SCAN filtered result rejected")
            return
        }
        // The sighting and background match are stored before the eligibility check, so they
        // update state even when authentication is then skipped.
        automation.readerSeen(best.rssi, now)
        automation.backgroundMatch(now)
        if (!automation.mayAuthenticate(now)) {
            automation.transition(PresenceState.PRESENT_COOLDOWN, "Reader erkannt – Cooldown/Abwesenheitsfenster nicht erfüllt", "FIRST_MATCH while not eligible")
            return
        }
        Log.i(TAG, "AUTO AUTH TRIGGER: PENDING_INTENT_FIRST_MATCH")
        automation.transition(PresenceState.AUTHENTICATING, "Reader erkannt – Authentifizierung läuft", "PENDING_INTENT_FIRST_MATCH")
        // goAsync keeps the broadcast alive after onReceive returns; the finished flag ensures
        // pending.finish runs only once.
        val pending = goAsync()
        val mainHandler = Handler(Looper.getMainLooper())
        var finished = false
        var client: BleReaderClient? = null
        // This is the single exit for the timeout and all client events. The flag turns later
        // calls into no-ops, and removeCallbacksAndMessages cancels the pending timeout. The safe
        // call on client matters because the timer is posted before client is assigned.
        fun finish(state: PresenceState, message: String) {
            if (finished) return
            finished = true
            mainHandler.removeCallbacksAndMessages(null)
            automation.transition(state, message, "automatic BLE result")
            client?.close()
            pending.finish()
        }
        // The timer is posted before the client starts, so a client that never reports still
        // releases the broadcast after 8000 ms.
        mainHandler.postDelayed({
            finish(PresenceState.PRESENT_COOLDOWN, "Automatische Authentifizierung: Timeout")
        }, AUTH_TIMEOUT_MS)
        // Progress messages are cut to 160 characters and dropped once the attempt has finished.
        client = BleReaderClient(context, KeystoreCredentialStore(context), { message ->
            if (!finished) automation.transition(PresenceState.AUTHENTICATING, message.take(160), "BLE authentication progress")
        }) { event ->
            when (event) {
                BleAuthEvent.PROOF_WRITTEN -> {
                    // Ignore MATCH_LOST for a while after the proof has been sent.
                    automation.suppressMatchLost(System.currentTimeMillis(), 15_000L)
                    finish(PresenceState.AUTHENTICATED, "Proof übertragen – Readerfreigabe am Reader prüfen")
                }
                BleAuthEvent.ERROR -> finish(PresenceState.PRESENT_COOLDOWN, "Automatische Authentifizierung fehlgeschlagen")
                BleAuthEvent.DISCONNECTED -> if (!finished) finish(PresenceState.PRESENT_COOLDOWN, "BLE-Verbindung während Authentifizierung getrennt")
                else -> Unit
            }
        }
        // The reader name passed on is the advertised name without its prefix and trimmed, so
        // "Access Reader  Door 1 " becomes "Door 1".
        client.connectAutomatic(best.device, name.removePrefix("Access Reader ").trim(), AutoAuthTrigger.PENDING_INTENT_FIRST_MATCH)
    }

    companion object {
        private const val AUTH_TIMEOUT_MS = 8_000L
        private const val TAG = "DigitalKeyPresence"
    }
}
