/*
 * Runs as a system-bound companion device service that turns presence events for the associated
 * reader into PresenceState transitions. On appearance it starts an automatic BLE authentication
 * through BleReaderClient. Both the deprecated per-association callbacks and onDevicePresenceEvent
 * lead into appeared and disappeared. At most one client is held, and it is closed before being
 * replaced, on disappearance and on destroy. state is assigned in onCreate, which every callback
 * depends on.
 */
package de.ralbeno.familienplaner.digitalkey

import android.bluetooth.BluetoothManager
import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.companion.CompanionDeviceService
import android.companion.DevicePresenceEvent
import android.os.Build
import android.util.Log

class DigitalKeyCompanionService : CompanionDeviceService() {
    private lateinit var state: AutoUnlockState
    private var client: BleReaderClient? = null

    override fun onCreate() {
        super.onCreate()
        state = AutoUnlockState(this)
        state.service("Aktiv / vom System gebunden")
        Log.i("DigitalKeyPresence", "COMPANION SERVICE created/bound")
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onDeviceAppeared(associationInfo: AssociationInfo) {
        state.presenceEvent("Appeared", System.currentTimeMillis())
        Log.i("DigitalKeyPresence", "DEVICE APPEARED legacy associationId=${associationInfo.id}")
        appeared(associationInfo)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onDeviceDisappeared(associationInfo: AssociationInfo) {
        state.presenceEvent("Disappeared", System.currentTimeMillis())
        Log.i("DigitalKeyPresence", "DEVICE DISAPPEARED legacy associationId=${associationInfo.id}")
        disappeared()
    }

    override fun onDevicePresenceEvent(event: DevicePresenceEvent) {
        // Events are handled here only on SDK 36 and above; on older versions this method returns
        // without recording anything.
        if (Build.VERSION.SDK_INT < 36) return
        val label = when (event.event) {
            DevicePresenceEvent.EVENT_BLE_APPEARED -> "Appeared"
            DevicePresenceEvent.EVENT_BLE_DISAPPEARED -> "Disappeared"
            DevicePresenceEvent.EVENT_BT_CONNECTED -> "BT connected"
            DevicePresenceEvent.EVENT_BT_DISCONNECTED -> "BT disconnected"
            else -> "Event ${event.event}"
        }
        state.presenceEvent(label, System.currentTimeMillis())
        Log.i("DigitalKeyPresence", "DEVICE ${label.uppercase()} associationId=${event.associationId}")
        val manager = getSystemService(CompanionDeviceManager::class.java)
        // The event's associationId is matched against this app's own associations; an id that
        // matches none puts the state into ERROR and stops there.
        val association = manager.myAssociations.firstOrNull { it.id == event.associationId }
        if (association == null) {
            state.transition(PresenceState.ERROR, "Presence-Ereignis ohne passende Association")
            Log.e("DigitalKeyPresence", "PRESENCE ERROR association not found")
            return
        }
        // Bluetooth connect and disconnect events are only recorded above and do not start or stop
        // authentication.
        when (event.event) {
            DevicePresenceEvent.EVENT_BLE_APPEARED -> appeared(association)
            DevicePresenceEvent.EVENT_BLE_DISAPPEARED -> disappeared()
        }
    }

    private fun appeared(association: AssociationInfo) {
        val now = System.currentTimeMillis()
        // mayAuthenticate enforces the cooldown and absence window. When it refuses,
        // PRESENT_COOLDOWN is recorded only if automation is enabled, so disabled automation
        // leaves the state as it was.
        if (!state.mayAuthenticate(now)) {
            if (state.snapshot().enabled) {
                state.transition(
                    PresenceState.PRESENT_COOLDOWN,
                    "Reader erkannt – Cooldown/Abwesenheitsfenster nicht erfüllt"
                )
            }
            return
        }
        val name = association.displayName?.toString().orEmpty()
        if (!name.startsWith("Access Reader ")) {
            state.transition(PresenceState.ERROR, "Falscher Reader")
            return
        }
        // PRESENT is recorded before AUTHENTICATING so that the state trail shows recognition
        // ahead of the authentication attempt.
        state.transition(PresenceState.PRESENT, "Reader erkannt")
        state.transition(PresenceState.AUTHENTICATING, "Reader erkannt – Authentifizierung läuft")
        // The MAC is uppercased because getRemoteDevice rejects addresses with lowercase hex
        // digits.
        val device = getSystemService(BluetoothManager::class.java)
            .adapter
            .getRemoteDevice(association.deviceMacAddress.toString().uppercase())
        // Any earlier client is closed before replacement, so a repeated appearance does not leave
        // two BLE connections open.
        client?.close()
        client = BleReaderClient(
            context = this,
            credentialStore = KeystoreCredentialStore(this),
            status = { message ->
                if (state.snapshot().state == PresenceState.AUTHENTICATING) {
                    state.transition(PresenceState.AUTHENTICATING, message.take(160))
                }
            },
            event = { event ->
                when (event) {
                    BleAuthEvent.PROOF_WRITTEN -> state.transition(
                        PresenceState.AUTHENTICATED,
                        "Proof übertragen – Readerfreigabe am Reader prüfen"
                    )
                    BleAuthEvent.ERROR -> state.transition(
                        PresenceState.PRESENT_COOLDOWN,
                        "Automatische Authentifizierung fehlgeschlagen"
                    )
                    // A disconnect after the proof was written keeps AUTHENTICATED; only a
                    // disconnect during authentication falls back to cooldown.
                    BleAuthEvent.DISCONNECTED -> if (
                        state.snapshot().state == PresenceState.AUTHENTICATING
                    ) state.transition(
                        PresenceState.PRESENT_COOLDOWN,
                        "BLE-Verbindung während Authentifizierung getrennt"
                    )
                    else -> Unit
                }
            }
        )
        // The reader name is passed without its prefix, so the display name "Access Reader 7"
        // yields "7".
        client?.connectAutomatic(device, name.removePrefix("Access Reader ").trim(), AutoAuthTrigger.OTHER)
    }

    private fun disappeared() {
        client?.close()
        client = null
        // markAbsent stores the time of absence, and a new authentication is allowed once
        // AutoUnlockState.MIN_ABSENCE_MS has passed.
        state.markAbsent(System.currentTimeMillis(), "COMPANION_DEVICE_DISAPPEARED")
        Log.i("DigitalKeyPresence", "Reader absent; re-entry allowed after ${AutoUnlockState.MIN_ABSENCE_MS}ms")
    }

    override fun onDestroy() {
        Log.i("DigitalKeyPresence", "COMPANION SERVICE destroyed/unbound")
        state.service("Nicht aktiv / ungebunden")
        client?.close()
        client = null
        super.onDestroy()
    }
}
