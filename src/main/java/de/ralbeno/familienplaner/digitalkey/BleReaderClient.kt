/*
 * Runs the phone side of a BLE digital-key login against a reader that advertises
 * DigitalKeyProtocol.SERVICE_UUID. A link is opened by scan plus connect, or directly by
 * connectAutomatic, while BleConnectionCoordinator allows only one lease at a time. The GATT
 * callbacks then drive service discovery, an MTU request, the challenge read, and the hand-off to
 * AuthCallbackDispatcher on a single-thread executor. authenticate builds a signed JSON proof with
 * the keystore credential and writes it to the proof characteristic. The GATT binder callbacks,
 * the public methods and the dispatcher lambdas all share gatt, challenge, readerId, the MTU
 * fields and authState, and every step is reported through the status text and BleAuthEvent
 * callbacks.
 */
package de.ralbeno.familienplaner.digitalkey

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.UserNotAuthenticatedException
import android.util.Log
import java.security.InvalidKeyException
import java.security.ProviderException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * status receives every human-readable progress, trace and error line; event receives only the
 * coarse connection, proof and error signals and defaults to a no-op.
 */
class BleReaderClient(
    private val context: Context,
    private val credentialStore: KeystoreCredentialStore,
    internal val status: (String) -> Unit,
    private val event: (BleAuthEvent) -> Unit = {},
) {
    // Main-looper handler used only to post the 10-second scan timeout.
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    // Set by connect and connectAutomatic and cleared only in closeGatt, so it stays non-null
    // after a remote disconnect until the next closeGatt.
    private var gatt: BluetoothGatt? = null
    // Internal so that other code in the module can assign it; connect refuses to run while it is
    // null.
    internal var device: BluetoothDevice? = null
    // authenticate fails with "Reader-ID fehlt" while this is null; scan clears it and
    // connectAutomatic sets it.
    internal var readerId: String? = null
    // Written only by the dispatcher's commitChallenge lambda and cleared on disconnect, on
    // dispatch failure, and by scan and connectAutomatic.
    private var challenge: String? = null
    // The timeout in scan compares against this reference to tell whether its own scan is still
    // the active one.
    internal var scanCallback: ScanCallback? = null
    // The minimum ATT MTU, 23, is also the default before negotiation. It is reset to this on every
    // new link and in closeGatt.
    private var negotiatedMtu = DigitalKeyProtocol.MIN_ATT_MTU
    // True only after a successful onMtuChanged, or when requestMtu could not start, in which case
    // the link stays at 23. authenticate refuses to write a proof while this is false.
    private var mtuNegotiated = false
    // Tracks whether this client holds the coordinator slot. Both the disconnect callback and
    // closeGatt check it before releasing, so the slot is released only once.
    private var connectionLease = false
    private var authState = AuthState.DISCONNECTED
    // Atomic because trace runs both on GATT callback threads and on the auth executor, and the
    // sequence numbers order those lines.
    private val authSequence = AtomicLong(0)
    // A single named thread, so dispatched auth work runs serially. close shuts it down for good.
    private val authExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "digital-key-auth")
    }
    private val authDispatcher = AuthCallbackDispatcher(authExecutor)

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, gattStatus: Int, state: Int) {
            Log.i(TAG, "BLE LINK: state=${connectionStateName(state)} gattStatus=$gattStatus (${gattStatusName(gattStatus)})")
            if (gattStatus == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                // A new link starts at the default ATT MTU, so values left over from an earlier
                // link are discarded before discovery.
                negotiatedMtu = DigitalKeyProtocol.MIN_ATT_MTU
                mtuNegotiated = false
                transition(AuthState.CONNECTED)
                status("Verbunden")
                event(BleAuthEvent.CONNECTED)
                // Discovery results arrive in onServicesDiscovered, which starts the MTU request.
                gatt.discoverServices()
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                challenge = null
                transition(AuthState.DISCONNECTED)
                // The guard stops a second release when closeGatt has already given up the lease.
                if (connectionLease) {
                    BleConnectionCoordinator.release()
                    connectionLease = false
                }
                status("Verbindung getrennt\nGATT status $gattStatus (${gattStatusName(gattStatus)})")
                event(BleAuthEvent.DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, gattStatus: Int) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS && gatt.getService(DigitalKeyProtocol.SERVICE_UUID) != null) {
                status("Service gefunden")
                // The outcome arrives in onMtuChanged, which then reads the challenge. If the
                // request cannot even start, the challenge is read right away at the default MTU
                // of 23.
                val requested = gatt.requestMtu(512)
                Log.i(TAG, "BLE MTU: request=512 started=$requested")
                if (!requested) {
                    mtuNegotiated = true
                    readChallenge(gatt)
                }
            } else status("Access-Reader-Service fehlt")
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, gattStatus: Int) {
            negotiatedMtu = mtu
            mtuNegotiated = gattStatus == BluetoothGatt.GATT_SUCCESS
            // A failed negotiation still goes on to read the challenge, but mtuNegotiated stays
            // false, so authenticate will later refuse to write the proof.
            if (mtuNegotiated) transition(AuthState.MTU_READY) else fail("MTU aushandeln", "GATT status $gattStatus")
            Log.i(TAG, "BLE MTU: negotiated=$mtu status=$gattStatus (${gattStatusName(gattStatus)}) maxWritePayload=${DigitalKeyProtocol.maxWritePayload(mtu)}")
            readChallenge(gatt)
        }

        // readCharacteristic returns false when the read cannot be queued. Otherwise the value
        // arrives in one of the onCharacteristicRead overloads.
        private fun readChallenge(gatt: BluetoothGatt) {
            val characteristic = gatt.getService(DigitalKeyProtocol.SERVICE_UUID)
                ?.getCharacteristic(DigitalKeyProtocol.CHALLENGE_UUID)
            if (characteristic != null && !gatt.readCharacteristic(characteristic)) {
                status("Challenge konnte nicht gelesen werden")
            } else if (characteristic == null) {
                status("Challenge-Characteristic fehlt")
            }
        }

        @Deprecated("API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            gattStatus: Int,
        ) {
            // On API 33 and newer only the overload that carries the value accepts the challenge,
            // so the challenge is never handled twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            // A null value becomes an empty array and still goes through validation and dispatch.
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) acceptChallenge(characteristic.value ?: ByteArray(0))
            else status("Challenge-Lesen fehlgeschlagen ($gattStatus)")
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            gattStatus: Int,
        ) {
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) acceptChallenge(value)
            else status("Challenge-Lesen fehlgeschlagen ($gattStatus)")
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            gattStatus: Int,
        ) {
            Log.i(TAG, "BLE PROOF: onCharacteristicWrite status=$gattStatus (${gattStatusName(gattStatus)})")
            // Success only means the reader acknowledged the write. Whether the reader accepted
            // the proof has to be checked on the reader, as the status text says.
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                transition(AuthState.PROOF_WRITTEN)
                mark("GATT Proof Write bestätigt – PHONE_AUTHENTICATED am Reader prüfen")
                event(BleAuthEvent.PROOF_WRITTEN)
            } else fail("GATT Proof Write", "GATT status $gattStatus")
        }

        private fun connectionStateName(state: Int): String = when (state) {
            BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
            BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
            BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
            BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
            else -> "UNKNOWN_$state"
        }

        private fun gattStatusName(value: Int): String = when (value) {
            BluetoothGatt.GATT_SUCCESS -> "SUCCESS"
            8 -> "CONNECTION_TIMEOUT"
            19 -> "REMOTE_USER_TERMINATED"
            22 -> "LOCAL_HOST_TERMINATED"
            133 -> "GATT_ERROR"
            else -> "UNKNOWN"
        }

        // The bytes are copied before use, so the stack's buffer cannot change them later. The
        // ASCII decode and the parseChallenge result are used only for the log line. The
        // dispatcher gets the copy, a snapshot of the MTU values and four callbacks, and those
        // callbacks alone commit the challenge and set CHALLENGE_VALID.
        private fun acceptChallenge(value: ByteArray) {
            trace("AUTH 01 challenge callback entered")
            val copied = value.copyOf()
            trace("AUTH 02 challenge bytes copied")
            val decoded = String(copied, Charsets.US_ASCII)
            trace("AUTH 03 challenge validation entered")
            val valid = DigitalKeyProtocol.parseChallenge(copied) != null
            Log.i(
                TAG,
                "BLE CHALLENGE: bytes=${copied.size}, decoded=${decoded.length}, " +
                    "encoding=US-ASCII, valid=$valid, mtu=$negotiatedMtu, authState=$authState",
            )
            trace("AUTH 04 challenge validation returned")
            try {
                trace("AUTH 05 auto-auth dispatch requested")
                // The dispatcher decides which callbacks run and in what order. markValid is the
                // only place where authState becomes CHALLENGE_VALID, which authenticate requires.
                authDispatcher.dispatchValidatedChallenge(
                    challengeBytes = copied,
                    negotiatedMtu = negotiatedMtu,
                    mtuNegotiated = mtuNegotiated,
                    commitChallenge = { commitValue ->
                        challenge = commitValue
                        transition(AuthState.CHALLENGE_RECEIVED)
                        mark("Challenge empfangen")
                    },
                    markValid = {
                        transition(AuthState.CHALLENGE_VALID)
                        mark("Challenge validiert")
                    },
                    requestAuthentication = {
                        trace("AUTH 06 auto-auth runnable entered")
                        authenticate(autoTriggered = true)
                    },
                    fail = { cause ->
                        challenge = null
                        fail(
                            "Challenge uebernehmen",
                            "$cause (Bytes: ${copied.size}, MTU: $negotiatedMtu)",
                        )
                    },
                )
            } catch (error: Exception) {
                // Covers exceptions thrown synchronously by the dispatch call itself, so no stale
                // challenge is left behind.
                challenge = null
                Log.e(TAG, "BLE AUTH: automatic signing path exception=${error.javaClass.simpleName}")
                fail("automatischer Signierpfad", "interner Fehler (${error.javaClass.simpleName})")
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun scan() {
        // Any existing link, the reader identity and the challenge are dropped first, so the scan
        // starts from a clean state.
        closeGatt(); device = null; readerId = null; challenge = null
        val scanner = bluetoothManager.adapter?.bluetoothLeScanner
        // status returns Unit, so this returns early without starting a scan.
        if (scanner == null) return status("Bluetooth nicht bereit")
        val activeCallback = ScanCallbackHandler(this, scanner)
        scanCallback = activeCallback
        // Only advertisers of the digital-key service UUID are reported, in low-latency mode.
        scanner.startScan(
            listOf(
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(DigitalKeyProtocol.SERVICE_UUID))
                    .build(),
            ),
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build(),
            activeCallback,
        )
        status("Reader wird gesucht")
        // After 10 s the scan stops only if scanCallback is still this callback. If the result
        // handler cleared it, or a newer scan replaced it, the identity check fails and nothing
        // happens.
        handler.postDelayed({
            if (scanCallback === activeCallback) { scanner.stopScan(activeCallback); scanCallback = null; status("Reader nicht gefunden") }
        }, 10_000L)
    }

    @SuppressLint("MissingPermission")
    fun connect() {
        val target = device ?: return status("Zuerst Reader suchen")
        // The old link and its lease are released first, so this client does not block its own new
        // lease.
        closeGatt()
        if (!BleConnectionCoordinator.tryAcquire()) {
            return status("Eine andere Reader-Verbindung läuft bereits")
        }
        connectionLease = true
        status("Verbindung wird aufgebaut")
        // autoConnect is false, so a direct LE connection is attempted. Results arrive in
        // callback.
        gatt = target.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    @SuppressLint("MissingPermission")
    fun connectAutomatic(
        target: BluetoothDevice,
        protocolReaderId: String,
        trigger: AutoAuthTrigger = AutoAuthTrigger.OTHER,
    ) {
        // A blank ID is rejected before any existing link is touched.
        if (protocolReaderId.isBlank()) {
            fail("automatische Verbindung", "Reader-ID fehlt")
            return
        }
        Log.i(TAG, "AUTO AUTH TRIGGER: ${trigger.name}")
        // The old link is closed before acquiring, just as in connect.
        closeGatt()
        if (!BleConnectionCoordinator.tryAcquire()) {
            fail("automatische Verbindung", "Eine manuelle Reader-Verbindung läuft bereits")
            return
        }
        connectionLease = true
        device = target
        readerId = protocolReaderId
        challenge = null
        status("Reader erkannt – Verbindung wird aufgebaut")
        gatt = target.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    // Public entry for a user-initiated authentication. The automatic path calls the private
    // overload from the dispatcher.
    fun authenticate() {
        Log.i(TAG, "AUTO AUTH TRIGGER: MANUAL")
        authenticate(autoTriggered = false)
    }

    @SuppressLint("MissingPermission")
    private fun authenticate(autoTriggered: Boolean) {
        trace("AUTH 07 authenticate entered")
        // Only CHALLENGE_VALID is accepted. For example, after any fail the state is AUTH_ERROR,
        // and a new valid challenge must arrive before signing is possible.
        if (authState != AuthState.CHALLENGE_VALID) {
            fail("Authentifizierung starten", "Ungueltiger Auth-State $authState")
            return
        }
        val currentGatt = gatt ?: return fail("Authentifizierung starten", "Reader nicht verbunden")
        val currentChallenge = challenge ?: return fail("Authentifizierung starten", "Keine Challenge gespeichert")
        val currentReaderId = readerId ?: return fail("Authentifizierung starten", "Reader-ID fehlt")
        trace("AUTH 08 guards passed")
        // An exception from current() is reported under its class name only. A null result means
        // no device key exists yet.
        val credential = try {
            credentialStore.current()
        } catch (error: Exception) {
            val errorName = error.javaClass.simpleName
            Log.e(TAG, "Keystore-Key laden fehlgeschlagen: $errorName")
            return fail("Keystore-Key laden", "$errorName: Sicherheitsoperation konnte nicht abgeschlossen werden")
        } ?: return fail("Keystore-Key laden", "Geraeteschluessel nicht eingerichtet")
        // The stored challenge string is checked again right before it is signed.
        val challengeValid = DigitalKeyProtocol.validChallenge(currentChallenge)
        Log.i(
            TAG,
            "BLE AUTH: challengeBytes=${currentChallenge.length} challengeValid=$challengeValid " +
                "mtu=$negotiatedMtu authState=IDLE",
        )
        if (!challengeValid) return fail("Challenge validieren", "Challengeformat ungueltig")
        // step follows the current phase, so the catch block names the phase that threw.
        var step = "Challenge validieren"
        try {
            transition(AuthState.SIGNING)
            trace("AUTH 09 signing started")
            // The timestamp is in seconds; for example, 1_700_000_000_123 ms becomes
            // 1_700_000_000.
            val nonce = DigitalKeyProtocol.randomHex(16)
            val timestamp = System.currentTimeMillis() / 1000
            step = "Signatur-Payload erzeugen"
            val payload =
                DigitalKeyProtocol.signingPayload(
                    readerId = currentReaderId,
                    credentialId = credential.id,
                    challenge = currentChallenge,
                    nonce = nonce,
                    timestamp = timestamp,
                )
            mark("Signatur-Payload erzeugt")
            step = "Keystore-Signatur"
            // SignatureCallback(this) is passed to the store. The returned signature goes into the
            // proof JSON together with the same nonce and timestamp, encoded as UTF-8.
            credentialStore.sign(payload, SignatureCallback(this)).also { mark("DER-Signatur erzeugt") }
                .let { signature ->
                    step = "Proof-JSON erzeugen"
                    DigitalKeyProtocol.proofJson(credential.id, nonce, timestamp, signature)
                        .toByteArray(Charsets.UTF_8)
                        .also {
                            transition(AuthState.PROOF_READY)
                            mark("Proof-JSON erzeugt")
                            Log.i(
                                TAG,
                                "BLE PROOF: bytes=${it.size}, mtu=$negotiatedMtu, " +
                                    "maxWritePayload=${DigitalKeyProtocol.maxWritePayload(negotiatedMtu)}, " +
                                    "writeType=WRITE_TYPE_DEFAULT",
                            )
                        }
                }.also { proof ->
                    if (!mtuNegotiated || !DigitalKeyProtocol.proofFitsSingleWrite(proof.size, negotiatedMtu)) {
                        // error throws IllegalStateException, which the catch below reports under
                        // step "Proof-JSON erzeugen", because step is not yet advanced. The same
                        // happens when the proof characteristic is missing.
                        error("Proof passt nicht vollstaendig in den ausgehandelten ATT-Write (${negotiatedMtu} MTU)")
                    }
                    val characteristic = currentGatt.getService(DigitalKeyProtocol.SERVICE_UUID)
                        ?.getCharacteristic(DigitalKeyProtocol.PROOF_UUID)
                        ?: error("Proof characteristic unavailable")
                    step = "GATT Proof Write"
                    transition(AuthState.PROOF_WRITING)
                    // API 33 and newer return an int status code. Older versions need the value
                    // set on the characteristic and return only a boolean.
                    val writeStartCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        currentGatt.writeCharacteristic(
                            characteristic,
                            proof,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        characteristic.value = proof
                        // The legacy API only reports a boolean; map it onto a status code for logging.
                        @Suppress("DEPRECATION")
                        if (currentGatt.writeCharacteristic(characteristic)) BluetoothStatusCodes.SUCCESS else -1
                    }
                    val started = writeStartCode == BluetoothStatusCodes.SUCCESS
                    Log.i(TAG, "BLE PROOF: writeCharacteristic return=$writeStartCode started=$started")
                    // A write that does not start throws here and is reported as "GATT Proof
                    // Write". A write that does start completes in onCharacteristicWrite.
                    check(started) { "GATT write did not start" }
                    mark("GATT Proof Write gestartet")
                }
        } catch (error: Exception) {
            val errorName = error.javaClass.simpleName
            // Only the exception class name and a fixed text chosen by its type reach the log and
            // the UI; the exception message never does.
            val safeMessage = when (error) {
                is UserNotAuthenticatedException -> "Gerät muss entsperrt bzw. Benutzer authentifiziert sein"
                is KeyPermanentlyInvalidatedException ->
                    "Keystore-Schlüssel wurde dauerhaft ungültig"
                is InvalidKeyException ->
                    "Keystore-Schlüssel kann nicht zum Signieren verwendet werden"
                is ProviderException ->
                    "Keystore-Provider konnte die Signatur nicht ausführen"
                else -> "Sicherheitsoperation konnte nicht abgeschlossen werden"
            }
            Log.e(TAG, "$step fehlgeschlagen: $errorName")
            fail(step, "$errorName: $safeMessage")
        }
    }

    @SuppressLint("MissingPermission")
    fun close() {
        // Stops any active scan, closes the link and shuts the executor down. A shut-down executor
        // accepts no new tasks, so the instance cannot dispatch challenges afterwards.
        scanCallback?.let { bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
        closeGatt()
        authExecutor.shutdownNow()
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        if (gatt != null) Log.i(TAG, "BLE LINK: application disconnect requested")
        gatt?.disconnect(); gatt?.close(); gatt = null
        if (connectionLease) {
            BleConnectionCoordinator.release()
            connectionLease = false
        }
        negotiatedMtu = DigitalKeyProtocol.MIN_ATT_MTU
        mtuNegotiated = false
        transition(AuthState.DISCONNECTED)
    }

    // Sends the same text to the log and to the status callback.
    internal fun mark(message: String) {
        Log.i(TAG, message)
        status(message)
    }

    // Sets AUTH_ERROR, which blocks authenticate until markValid runs again.
    private fun fail(step: String, safeCause: String) {
        transition(AuthState.AUTH_ERROR)
        Log.e(TAG, "FEHLER bei $step: $safeCause")
        status("FEHLER bei $step: $safeCause")
        event(BleAuthEvent.ERROR)
    }

    private fun transition(next: AuthState) { authState = next }

    // "connected" means a GATT object exists and the state is not DISCONNECTED. "authInProgress"
    // covers signing through writing. Trace lines also reach the status callback.
    private fun trace(marker: String) {
        val sequence = authSequence.incrementAndGet()
        val connected = gatt != null && authState != AuthState.DISCONNECTED
        val inProgress = authState in setOf(
            AuthState.SIGNING,
            AuthState.PROOF_READY,
            AuthState.PROOF_WRITING,
        )
        val message = "$marker seq=$sequence thread=${Thread.currentThread().name} authState=$authState " +
            "connected=$connected mtu=$negotiatedMtu authInProgress=$inProgress"
        Log.i(TAG, message)
        status(message)
    }

    companion object { private const val TAG = "DigitalKeyBLE" }
}
