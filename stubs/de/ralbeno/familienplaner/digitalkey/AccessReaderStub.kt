// Stand-in for the door reader, a device that Robolectric lacks: "Access Reader <id>" at a MAC,
// played on Robolectric's Bluetooth shadows. It advertises the digital-key service, answers a GATT
// connection while in range with a fresh challenge, and checks each written proof for real against
// the public key enrolled for its credential id, as the reader's LED would tell.
package de.ralbeno.familienplaner.digitalkey

import android.app.PendingIntent
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class AccessReaderStub(
    private val context: Context,
    val id: String,
    val mac: String,
    private val led: (String) -> Unit,
) {
    val name = "Access Reader $id"
    private val handler = Handler(Looper.getMainLooper())
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val device = adapter.getRemoteDevice(mac)
    private val enrolled = mutableMapOf<String, PublicKey>()
    private val servedScans = mutableSetOf<ScanCallback>()
    private val matchedScans = mutableSetOf<PendingIntent>()
    private var inRange = false

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::connected)
    }

    /** Registers a phone's public key under its credential id, as the door's enrolment does. */
    fun enroll(credential: DigitalCredential) {
        val der = Base64.getMimeDecoder().decode(credential.publicKeyPem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        enrolled[credential.id] = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    }

    fun near() {
        inRange = true
        advertise()
    }

    fun away() {
        inRange = false
        activeScans().filter { it.pendingIntent() in matchedScans }
            .forEach { send(it.pendingIntent()!!, ScanSettings.CALLBACK_TYPE_MATCH_LOST) }
        matchedScans.clear()
    }

    /**
     * While in range, every running scan whose filters match hears the advertisement once: a
     * callback scan gets a result, a PendingIntent scan a FIRST_MATCH, as the system sends them.
     */
    fun advertise() {
        val scans = activeScans()
        matchedScans.retainAll(scans.mapNotNull { it.pendingIntent() }.toSet())
        if (!inRange) return
        val result = scanResult()
        scans.filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }.forEach { scan ->
            val callback = scan.scanCallback()
            val pendingIntent = scan.pendingIntent()
            if (callback != null && servedScans.add(callback)) {
                handler.post { if (callback in activeScans().map { it.scanCallback() }) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            } else if (pendingIntent != null && matchedScans.add(pendingIntent)) {
                send(pendingIntent, ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
            }
        }
    }

    private fun activeScans() = adapter.bluetoothLeScanner?.let { shadowOf(it).activeScans }.orEmpty()

    private fun send(pendingIntent: PendingIntent, callbackType: Int) {
        pendingIntent.send(
            context, 0,
            Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, callbackType)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(scanResult())),
        )
    }

    private fun scanResult(): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(DigitalKeyProtocol.SERVICE_UUID.leastSignificantBits)
            .putLong(DigitalKeyProtocol.SERVICE_UUID.mostSignificantBits).array()
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        return ScanResult(device, ScanRecord.parseFromBytes(record), RSSI, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * A new connection gets its own service and challenge. Out of range nothing answers; in range
     * the link comes up after LINK_SETUP_MS, if the reader is still there.
     */
    private fun connected(gatt: BluetoothGatt) {
        val challenge = DigitalKeyProtocol.randomHex(32)
        val service = BluetoothGattService(DigitalKeyProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        @Suppress("DEPRECATION")
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                DigitalKeyProtocol.CHALLENGE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            ).apply { value = challenge.toByteArray(Charsets.US_ASCII) },
        )
        service.addCharacteristic(ProofCharacteristic(challenge))
        shadowOf(gatt).addDiscoverableService(service)
        if (inRange) handler.postDelayed({ if (inRange) gatt.connect() }, LINK_SETUP_MS)
    }

    /** The proof characteristic: each written value is judged at once. */
    private inner class ProofCharacteristic(private val challenge: String) : BluetoothGattCharacteristic(
        DigitalKeyProtocol.PROOF_UUID,
        PROPERTY_WRITE,
        PERMISSION_WRITE,
    ) {
        @Deprecated("API 33")
        override fun setValue(value: ByteArray?): Boolean {
            led(if (value != null && verified(value)) "Zutritt freigegeben" else "Zutritt verweigert")
            @Suppress("DEPRECATION")
            return super.setValue(value)
        }

        private fun verified(value: ByteArray): Boolean = runCatching {
            val proof = JSONObject(String(value, Charsets.UTF_8))
            val credentialId = proof.getString("credential_id")
            val key = enrolled[credentialId] ?: return false
            val payload = DigitalKeyProtocol.signingPayload(id, credentialId, challenge, proof.getString("nonce"), proof.getLong("timestamp"))
            val signature = proof.getString("signature").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(payload); verify(signature) }
        }.getOrDefault(false)
    }

    companion object {
        private const val RSSI = -55
        private const val LINK_SETUP_MS = 500L
    }
}
