/*
 * Registers and cancels a system-run BLE scan for DigitalKeyProtocol.SERVICE_UUID whose results
 * arrive as broadcasts to DigitalKeyScanReceiver. start and stop build the PendingIntent
 * identically, so stop cancels the scan that start registered. Every outcome of start, and the
 * stop itself, is written to AutoUnlockState and logged under the shared presence tag.
 */
package de.ralbeno.familienplaner.digitalkey

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.ParcelUuid
import android.util.Log

object DigitalKeyBackgroundScanner {
    private const val TAG = "DigitalKeyPresence"
    private const val REQUEST_CODE = 52581
    const val ACTION_SCAN_RESULT = "de.ralbeno.familienplaner.digitalkey.READER_SCAN_RESULT"

    /**
     * The request code, component and action are the same on every call, so each call resolves to
     * the same PendingIntent. FLAG_MUTABLE lets the system add scan results to the delivered
     * intent.
     */
    private fun intent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context.applicationContext,
        REQUEST_CODE,
        Intent(context.applicationContext, DigitalKeyScanReceiver::class.java).setAction(ACTION_SCAN_RESULT),
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    @SuppressLint("MissingPermission")
    fun start(context: Context, trigger: BgScanTrigger): Boolean {
        val app = context.applicationContext
        val state = AutoUnlockState(app)
        Log.i(TAG, "BGSCAN REGISTER requested trigger=$trigger")
        val manager = app.getSystemService(BluetoothManager::class.java)
        // The adapter is null on hardware without Bluetooth, and bluetoothLeScanner is null while
        // Bluetooth is switched off. Both cases end in the unavailable branch below.
        val scanner = manager.adapter?.bluetoothLeScanner
        if (scanner == null) {
            state.backgroundRegistration(false, trigger, "Bluetooth-Scanner nicht verfügbar")
            Log.e(TAG, "BGSCAN REGISTER failed=bluetooth_scanner_unavailable trigger=$trigger")
            return false
        }
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(DigitalKeyProtocol.SERVICE_UUID))
            .build()
        // The scan runs in low-power mode with aggressive matching. FIRST_MATCH together with
        // MATCH_LOST wakes the receiver once when the reader appears and once when it is lost, not
        // on every advertisement.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setCallbackType(
                ScanSettings.CALLBACK_TYPE_FIRST_MATCH or
                    ScanSettings.CALLBACK_TYPE_MATCH_LOST
            )
            .build()
        return try {
            // The PendingIntent overload of startScan reports its status as an int instead of
            // through a callback.
            val result = scanner.startScan(listOf(filter), settings, intent(app))
            // An already-running scan counts as success, so repeated registrations from different
            // triggers do not show up as failures.
            val success = result == ScanCallback.SCAN_FAILED_ALREADY_STARTED || result == 0
            val message = if (success) "Registriert" else "Android-Fehlercode $result"
            state.backgroundRegistration(success, trigger, message)
            if (success) {
                Log.i(TAG, "BGSCAN REGISTER success trigger=$trigger result=$result")
                true
            } else {
                Log.e(TAG, "BGSCAN REGISTER failed=android_code_$result trigger=$trigger")
                false
            }
        } catch (error: SecurityException) {
            state.backgroundRegistration(false, trigger, "Bluetooth-Berechtigung fehlt")
            Log.e(TAG, "BGSCAN REGISTER failed=${error.javaClass.simpleName} trigger=$trigger")
            false
        } catch (error: RuntimeException) {
            state.backgroundRegistration(false, trigger, error.javaClass.simpleName)
            Log.e(TAG, "BGSCAN REGISTER failed=${error.javaClass.simpleName} trigger=$trigger")
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun stop(context: Context) {
        val app = context.applicationContext
        // Any failure here is swallowed, so the state is still marked stopped when Bluetooth is
        // off or permission was revoked.
        runCatching {
            val scanner = app.getSystemService(BluetoothManager::class.java).adapter?.bluetoothLeScanner
            scanner?.stopScan(intent(app))
        }
        AutoUnlockState(app).backgroundStopped()
        Log.i(TAG, "BGSCAN REGISTER stopped trigger=USER_ENABLE")
    }
}
