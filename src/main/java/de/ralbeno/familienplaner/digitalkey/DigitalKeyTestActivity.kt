/*
 * Builds the key screen in code: seven status lines, then one button per step, each click running
 * its action and then redrawing. DigitalKeyManager handles the key and the manual reader session,
 * and DigitalKeyPresenceManager handles the automation. Both report through showStatus, and
 * observed preference changes also trigger a redraw. Enabling automation first checks the
 * Bluetooth permissions and then launches a device chooser, whose outcome comes back in
 * onActivityResult.
 */
package de.ralbeno.familienplaner.digitalkey

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The key screen: shows the key and door status and starts each step by hand. Status arrives from
 * other threads, so views are only touched on the main thread.
 */
class DigitalKeyTestActivity : Activity() {
    private lateinit var manager: DigitalKeyManager
    private lateinit var presence: DigitalKeyPresenceManager
    /**
     * render fills these seven lines in a fixed order: headline, details, automation, door, status
     * JSON, last message, snapshot dump.
     */
    private lateinit var texts: List<TextView>
    private var lastStatus = ""
    /**
     * Redraws on the UI thread whenever an observed preference changes.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> runOnUiThread(::render) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = DigitalKeyManager(this, ::showStatus)
        presence = DigitalKeyPresenceManager(this, ::showStatus)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        texts = List(7) { TextView(this).also(layout::addView) }
        mapOf<String, () -> Unit>(
            "Schlüssel einrichten" to { manager.createCredential() },
            "Reader suchen" to manager::scan,
            "Verbinden" to manager::connect,
            "Authentifizieren" to manager::authenticate,
            "Automatik ein" to ::enableAutomatic,
            "Automatik aus" to presence::disable,
        ).forEach { (label, action) ->
            layout.addView(Button(this).apply {
                text = label
                setOnClickListener { action(); render() }
            })
        }
        setContentView(ScrollView(this).apply { addView(layout) })
        presence.observe(listener)
        DigitalKeyBackgroundInitializer.ensureRegistered(this, BgScanTrigger.TEST_ACTIVITY_START)
        render()
    }

    private fun enableAutomatic() {
        val missing = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            presence.permissionRequired()
            requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
            return
        }
        // The presence manager supplies an IntentSender for the chooser, and its result returns
        // under REQUEST_CHOOSER.
        presence.enable { sender -> startIntentSenderForResult(sender, REQUEST_CHOOSER, null, 0, 0, 0) }
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any non-OK chooser result counts as a cancellation; a successful one only triggers a
        // redraw here.
        if (requestCode == REQUEST_CHOOSER && resultCode != RESULT_OK) presence.chooserCancelled()
        render()
    }

    private fun showStatus(message: String) {
        runOnUiThread {
            lastStatus = message
            render()
        }
    }

    private fun render() {
        // A single snapshot feeds both the rendered automation texts and the raw dump in the last
        // line.
        val snapshot = presence.snapshot()
        val view = DigitalKeyAutoUi.render(snapshot, presence.associationExists(), manager.credential() != null)
        listOf(view.keyHeadline, view.keyDetails, view.automaticStatus, view.doorStatus, manager.statusJson(), lastStatus, snapshot.toString())
            .forEachIndexed { index, text -> texts[index].text = text }
    }

    override fun onDestroy() {
        // The observer is removed before the manager closes, so no later preference change redraws
        // this screen.
        presence.removeObserver(listener)
        manager.close()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_CHOOSER = 1
        private const val REQUEST_PERMISSIONS = 2
    }
}
