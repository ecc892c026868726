/*
 * Sets up and stops automatic reader detection through Android's companion device API. enable()
 * either reuses the system association whose id matches the one stored in AutoUnlockState, or
 * starts a single-device association request filtered on the protocol's service UUID. The chooser
 * and the association outcome then arrive through callbacks on the main executor. A created
 * association is checked, stored and passed to startBackgroundScan, which starts presence
 * observation and registers the filtered background scan. Each step is logged and sent to the
 * status callback with a step number, and failures go through error(), which stores the ERROR
 * state.
 */
package de.ralbeno.familienplaner.digitalkey

import android.app.Activity
import android.bluetooth.le.ScanFilter
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log

class DigitalKeyPresenceManager(
    private val activity: Activity,
    private val status: (String) -> Unit
) {
    private val cdm = activity.getSystemService(CompanionDeviceManager::class.java)
    private val state = AutoUnlockState(activity)

    fun snapshot() = state.snapshot()

    /**
     * Needs API 33 or newer and a device that declares companion device setup support.
     */
    fun supported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)

    fun permissionRequired() {
        auto("02", "bluetooth permissions missing")
        state.pending(PresenceState.PERMISSION_REQUIRED, "Bluetooth-Berechtigung fehlt")
    }

    /**
     * Returns ACTIVE or ERROR at once when an association already exists or setup fails early.
     * Otherwise it returns ASSOCIATION_REQUIRED right away, and the real outcome is reported later
     * only through state and status.
     */
    fun enable(launch: (IntentSender) -> Unit): AutoSetupResult {
        if (!supported()) return error("03", "Companion-Funktion benötigt Android 13 oder neuer")
        auto("03", "companion feature supported")
        // Activated before the scan, which only registers while enabled. A failed scan start returns
        // ERROR; startBackgroundScan has already reported the cause and turned automation off.
        findAssociation()?.let {
            auto("07", "existing association found")
            state.activate("existing association scan ensured")
            val started = startBackgroundScan(it)
            return if (started) {
                auto("09", "automation enabled")
                AutoSetupResult.ACTIVE
            } else AutoSetupResult.ERROR
        }
        state.pending(PresenceState.DEVICE_SELECTION_REQUIRED, "Haustür-Reader muss verknüpft werden")
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(DigitalKeyProtocol.SERVICE_UUID))
            .build()
        val request = AssociationRequest.Builder()
            .addDeviceFilter(BluetoothLeDeviceFilter.Builder().setScanFilter(filter).build())
            .setSingleDevice(true)
            .build()
        try {
            auto("04", "association request started")
            cdm.associate(request, activity.mainExecutor, object : CompanionDeviceManager.Callback() {
                override fun onAssociationPending(intentSender: IntentSender) {
                    auto("05", "chooser launched")
                    try { launch(intentSender) } catch (e: Exception) {
                        error("05", "Android-Systemdialog konnte nicht gestartet werden (${e.javaClass.simpleName})")
                    }
                }
                override fun onAssociationCreated(info: AssociationInfo) {
                    auto("07", "association created")
                    val readerName = info.displayName?.toString().orEmpty()
                    val readerMac = info.deviceMacAddress?.toString().orEmpty()
                    // The device is checked for the reader name prefix and a non-blank MAC before
                    // state.configure stores its id, so a rejected device is never stored.
                    if (!readerName.startsWith("Access Reader ")) {
                        error("07", "Ausgewähltes Gerät ist kein Access Reader"); return
                    }
                    if (readerMac.isBlank()) { error("07", "Reader-MAC fehlt"); return }
                    // The id is stored first because findAssociation matches system associations
                    // against this stored id on later enable calls.
                    state.configure(info.id, readerName, readerMac)
                    if (startBackgroundScan(info)) {
                        state.activate("new association scan started")
                        auto("09", "automation enabled")
                    }
                }
                @Deprecated("pre API 33")
                override fun onDeviceFound(intentSender: IntentSender) { launch(intentSender) }
                override fun onFailure(failure: CharSequence?) {
                    error("04", failure?.toString() ?: "Association fehlgeschlagen")
                }
            })
            return AutoSetupResult.ASSOCIATION_REQUIRED
        } catch (e: SecurityException) {
            return error("04", "Berechtigung fehlt (${e.javaClass.simpleName})")
        } catch (e: IllegalStateException) {
            return error("04", "Android-Systemzuordnung nicht verfügbar (${e.javaClass.simpleName})")
        } catch (e: RuntimeException) {
            return error("04", "Association fehlgeschlagen (${e.javaClass.simpleName})")
        }
    }

    /**
     * Stops the scanner, resets the stored automation state and reports it as off, without calling
     * any association removal.
     */
    fun disable() {
        DigitalKeyBackgroundScanner.stop(activity)
        state.disable()
        status("Automatische Erkennung: Aus")
    }

    fun associationExists() = findAssociation() != null

    fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        state.observe(listener)
    }

    fun removeObserver(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        state.removeObserver(listener)
    }

    /**
     * Reports an error only when no stored association is found, because the creation callback may
     * already have stored a valid one.
     */
    fun chooserCancelled() {
        if (!associationExists()) error("06", "Gerätezuordnung wurde abgebrochen")
    }

    /**
     * Always null below API 33.
     */
    private fun findAssociation(): AssociationInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) cdm.myAssociations.firstOrNull {
            it.id == state.snapshot().associationId
        } else null

    /**
     * The reader identity and presence observation depend on the association carrying a MAC. Scan
     * registration runs either way; any exception from it counts as false, and that result sets
     * the diagnostics text and decides whether error() is called.
     */
    private fun startBackgroundScan(info: AssociationInfo): Boolean {
        Log.i(TAG, "PENDING 02 filtered scan request begin api=${Build.VERSION.SDK_INT} associationId=${info.id}")
        info.deviceMacAddress?.toString()?.let { mac ->
            state.readerIdentity(info.displayName?.toString().orEmpty(), mac)
            cdm.startObservingDevicePresence(mac)
        }
        val requested = runCatching {
            DigitalKeyBackgroundInitializer.ensureRegistered(
                activity, BgScanTrigger.USER_ENABLE
            )
        }.getOrDefault(false)
        state.diagnostics(
            associationSummary(info),
            if (requested) "Gefilterter PendingIntent-Scan aktiv"
            else "PendingIntent-Scan fehlgeschlagen"
        )
        if (requested) auto("08", "filtered PendingIntent scan started")
        else error("08", "Gefilterte Reader-Hintergrundsuche konnte nicht gestartet werden")
        return requested
    }

    private fun auto(step: String, message: String) {
        Log.i(TAG, "AUTO $step $message"); status("AUTO $step $message")
    }

    private fun logAssociation(info: AssociationInfo) {
        Log.i(TAG, "PRESENCE 01 association found ${associationSummary(info)}")
        state.diagnostics(associationSummary(info), state.snapshot().observationStatus)
    }

    /**
     * A colon-separated six-octet MAC keeps only its last 8 characters, which are the last three
     * octets, after an ellipsis. associatedDevice is read only on API 34 and newer, and
     * isSelfManaged only on API 35 and newer.
     */
    private fun associationSummary(info: AssociationInfo): String {
        val mac = info.deviceMacAddress?.toString()?.takeLast(8)?.let { "…$it" } ?: "nicht vorhanden"
        val associatedDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && info.associatedDevice != null)
            "vorhanden" else "nicht persistent/vorhanden"
        val selfManaged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) info.isSelfManaged else false
        return "ID ${info.id}; Profil ${info.deviceProfile ?: "keins"}; BLE/MAC $mac; " +
            "AssociatedDevice $associatedDevice; selfManaged=$selfManaged"
    }

    /**
     * Returns ERROR so enable() can return it directly; the callbacks ignore the return value.
     */
    private fun error(step: String, cause: String): AutoSetupResult {
        Log.e(TAG, "AUTO ERROR $step: $cause")
        state.pending(
            PresenceState.ERROR,
            "Automatische Türerkennung konnte nicht eingerichtet werden: $cause"
        )
        status("AUTO ERROR $step: $cause")
        return AutoSetupResult.ERROR
    }

    companion object { private const val TAG = "DigitalKeyAuto" }
}
