// Stand-in for the Android system's own part under Robolectric: it installs the key-store
// stand-in, places one door-reader stand-in, grants the app's permissions, switches Bluetooth on,
// and plays the companion chooser, the presence callbacks and passing time. It is no rebuilt
// Android; the start program and the tests drive the app through it.
package de.ralbeno.familienplaner.digitalkey

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.MacAddress
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import java.time.Instant

class AndroidSystemStub(led: (String) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    val reader = AccessReaderStub(app, "1", "AA:BB:CC:DD:EE:01", led)
    private val cdm = app.getSystemService(CompanionDeviceManager::class.java)
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private var offeredCallback: CompanionDeviceManager.Callback? = null
    private var chooserOpen = false
    private var controller: ActivityController<DigitalKeyTestActivity>? = null
    private var service: ServiceController<DigitalKeyCompanionService>? = null
    val activity: DigitalKeyTestActivity get() = checkNotNull(controller) { "App not started" }.get()

    init {
        // The app's clocks follow the looper's; they start at this machine's wall time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        AndroidKeyStoreStub.install()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        permissions(true)
        // BLE scans need Bluetooth on; the phone's "scan always" setting is off.
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        bluetooth(true)
    }

    /** Each text and button of the screen, in order. */
    fun screen(): List<TextView> = views(activity.findViewById(android.R.id.content)).filterIsInstance<TextView>()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun launch() {
        controller = Robolectric.buildActivity(DigitalKeyTestActivity::class.java).setup()
        settle()
    }

    /** Closes the screen and opens it again, as reopening the app does; stored state stays. */
    fun restart() {
        controller?.pause()?.stop()?.destroy()
        launch()
    }

    fun bluetooth(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
    }

    fun permissions(grant: Boolean) {
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
    }

    /** Picks a device in the open chooser; false when no chooser is open. */
    fun choose(displayName: String): Boolean {
        val callback = offeredCallback?.takeIf { chooserOpen } ?: return false
        callback.onAssociationCreated(associate(displayName))
        return closeChooser(Activity.RESULT_OK)
    }

    /** Stores an association with a device named so, at the reader's MAC, under the next id. */
    fun associate(displayName: String): AssociationInfo =
        AssociationInfo.Builder(cdm.myAssociations.size + 1, 0, app.packageName)
            .setDisplayName(displayName)
            .setDeviceMacAddress(MacAddress.fromString(reader.mac))
            .build()
            .also { shadowOf(cdm).addAssociation(it) }

    fun cancelChooser(): Boolean = chooserOpen && closeChooser(Activity.RESULT_CANCELED)

    private fun closeChooser(result: Int): Boolean {
        chooserOpen = false
        val request = shadowOf(activity).lastIntentSenderRequest ?: return false
        shadowOf(activity).callOnActivityResult(request.requestCode, result, null)
        settle()
        return true
    }

    /**
     * The system's presence callback: only for the association whose presence the app observes,
     * the first one with the MAC that it named, it binds DigitalKeyCompanionService and tells it.
     * False when nothing is observed.
     */
    @Suppress("DEPRECATION")
    fun presence(appeared: Boolean): Boolean {
        val observed = shadowOf(cdm).lastObservingDevicePresenceDeviceAddress ?: return false
        val info = cdm.myAssociations.filter { it.deviceMacAddress.toString().equals(observed, ignoreCase = true) }
            .minByOrNull { it.id } ?: return false
        val bound = (service ?: Robolectric.buildService(DigitalKeyCompanionService::class.java).create().also { service = it }).get()
        if (appeared) bound.onDeviceAppeared(info) else bound.onDeviceDisappeared(info)
        settle()
        return true
    }

    /** Lets time pass on the app's clocks in small steps, settling after each. */
    fun passTime(seconds: Long) {
        repeat((seconds * 10).toInt()) {
            mainLooper.idleFor(Duration.ofMillis(100))
            settle()
        }
    }

    /** Runs what is due on the main thread and waits for the auth threads, until all is quiet. */
    fun settle() {
        do {
            offerChooser()
            reader.advertise()
            mainLooper.idle()
            awaitAuthThreads()
        } while (!mainLooper.isIdle)
    }

    /** After the app asks to associate, the system hands it the chooser's IntentSender. */
    private fun offerChooser() {
        val callback = shadowOf(cdm).lastAssociationCallback ?: return
        if (callback === offeredCallback) return
        offeredCallback = callback
        chooserOpen = true
        val chooser = PendingIntent.getActivity(app, 0, Intent("android.companion.CHOOSER"), PendingIntent.FLAG_IMMUTABLE)
        callback.onAssociationPending(chooser.intentSender)
    }

    /** Gives a just-submitted auth task time to start, then waits while an auth thread works. */
    private fun awaitAuthThreads() {
        Thread.sleep(20)
        repeat(2000) {
            val busy = Thread.getAllStackTraces().keys.any {
                it.name == "digital-key-auth" && it.state in setOf(Thread.State.RUNNABLE, Thread.State.BLOCKED)
            }
            if (!busy) return
            Thread.sleep(5)
        }
    }
}
