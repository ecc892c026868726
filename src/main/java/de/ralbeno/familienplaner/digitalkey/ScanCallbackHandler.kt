package de.ralbeno.familienplaner.digitalkey

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/**
 * The manual scan's callback: the first result ends the scan and becomes the client's reader.
 */
class ScanCallbackHandler(
    private val client: BleReaderClient,
    private val scanner: BluetoothLeScanner,
) : ScanCallback() {
    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        scanner.stopScan(this)
        client.scanCallback = null
        val name = result.scanRecord?.deviceName ?: result.device.name.orEmpty()
        client.device = result.device
        // For example, "Access Reader 12" gives the reader id "12".
        client.readerId = name.removePrefix("Access Reader ").trim()
        client.status("Reader gefunden: $name")
    }

    override fun onScanFailed(errorCode: Int) {
        client.status("Reader-Suche fehlgeschlagen ($errorCode)")
    }
}
