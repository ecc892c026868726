/*
 * Runs the whole app through AndroidSystemStub. The screen is launched and tapped by button label,
 * system.reader is moved in and out of range, and time is advanced so that delayed work runs.
 * Assertions read the rendered texts, the automation state through a separate AutoUnlockState, the
 * companion associations and the shadow scanner's PendingIntent scans. Reader verdicts are
 * collected in verdicts.
 */
package de.ralbeno.familienplaner.digitalkey

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DigitalKeyAppTest {
    private val verdicts = mutableListOf<String>()
    private val system = AndroidSystemStub { verdicts += it }
    private val state = AutoUnlockState(system.app)
    private val cdm = system.app.getSystemService(CompanionDeviceManager::class.java)

    @Test
    fun openingTheScreenShowsTheKeyAndReensuresTheBackgroundScan() {
        state.configure(1, system.reader.name, system.reader.mac)
        // The stored configuration has no companion association behind it, so the automation line
        // asks for linking.
        system.launch()
        // Texts 0 to 6 come first, then the button labels. Text 6 is the snapshot dump and holds a
        // timestamp, so it is skipped here and matched by pattern below.
        assertEquals(
            listOf(
                "Digitaler Hausschlüssel", "Dieses Smartphone ist noch nicht als Hausschlüssel eingerichtet.",
                "⚠ Reader-Verknüpfung erforderlich", "○ Nicht in Reichweite", "{\"configured\":false,\"keystore\":\"ready\"}", "",
                "Schlüssel einrichten", "Reader suchen", "Verbinden", "Authentifizieren", "Automatik ein", "Automatik aus",
            ),
            screen().filterIndexed { index, _ -> index != 6 },
        )
        assertTrue(Regex("backgroundRegistered=true, lastRegistrationAtMs=[1-9]\\d*, lastRegistrationTrigger=TEST_ACTIVITY_START").containsMatchIn(screen()[6]))
        assertTrue(pendingIntentScanRegistered())
        tap("Schlüssel einrichten")
        assertEquals(listOf("✓ Hausschlüssel eingerichtet", "Sicherer Geräteschlüssel: ✓ Vorhanden"), screen().take(2))
    }

    @Test
    fun enablingThroughTheChooserStoresTheReaderAndObservesIt() {
        system.launch()
        enable("Access Reader 1")
        // The chosen reader becomes association 1 and its MAC is stored in lowercase, while
        // presence is observed under the same address.
        assertEquals(listOf(1), cdm.myAssociations.map { it.id })
        assertEquals(1 to system.reader.mac.lowercase(), state.snapshot().let { it.associationId to it.readerMac })
        assertTrue(pendingIntentScanRegistered())
        assertTrue(shadowOf(cdm).lastObservingDevicePresenceDeviceAddress.equals(system.reader.mac, ignoreCase = true))
        assertTrue(screen()[2].startsWith("✓ Aktiv"))
    }

    @Test
    fun chooserCancelledOrAnotherDeviceChosenIsAnError() {
        system.launch()
        tap("Automatik ein")
        // Cancelling reports AUTO ERROR 06, and choosing a device that is not an Access Reader
        // reports 07 and registers no background scan.
        assertTrue(system.cancelChooser())
        assertEquals("AUTO ERROR 06: Gerätezuordnung wurde abgebrochen", screen()[5])
        enable("Kaffeemaschine")
        assertEquals("AUTO ERROR 07: Ausgewähltes Gerät ist kein Access Reader", screen()[5])
        assertFalse(pendingIntentScanRegistered())
        system.permissions(false)
        tap("Automatik ein")
        assertEquals(PresenceState.PERMISSION_REQUIRED, state.snapshot().state)
    }

    @Test
    fun turningOffAndOnAgainUsesTheStoredAssociation() {
        system.launch()
        enable("Access Reader 1")
        // Turning automation off clears both status lines and the PendingIntent scan. Turning it
        // on again reuses the stored association without a chooser.
        tap("Automatik aus")
        assertEquals(listOf("○ Nicht eingerichtet", "○ Nicht in Reichweite"), screen().subList(2, 4))
        assertEquals("Automatische Erkennung: Aus", screen()[5])
        assertFalse(pendingIntentScanRegistered())
        tap("Automatik ein")
        assertEquals("AUTO 09 automation enabled", screen()[5])
        assertTrue(screen()[2].startsWith("✓ Aktiv"))
        assertTrue(pendingIntentScanRegistered())
    }

    @Test
    fun backgroundUnlockThroughTheScanReceiver() {
        system.launch()
        tap("Schlüssel einrichten")
        // The reader enrols the public key that a fresh manager loads, which is the credential
        // just created on screen.
        system.reader.enroll(DigitalKeyManager(system.app) {}.credential()!!)
        enable("Access Reader 1")
        // Coming into range sends a FIRST_MATCH, which starts authentication and is recorded as
        // its trigger.
        system.reader.near()
        system.settle()
        assertEquals(PresenceState.AUTHENTICATING to "PENDING_INTENT_FIRST_MATCH", state.snapshot().let { it.state to it.lastAuthTrigger })
        // One second covers the reader's 500 ms link setup, after which the proof is judged.
        system.passTime(1)
        assertEquals(listOf("Zutritt freigegeben"), verdicts)
        assertEquals("✓ Authentifizierung an Reader gesendet\nDie grüne LED am Reader bestätigt die Zutrittsfreigabe.", screen()[3])
        // Going away 14 s after the proof keeps AUTHENTICATED, coming back at once gives cooldown,
        // and going away after 1 s gives ABSENT.
        walk(away = true, afterSeconds = 14, expected = PresenceState.AUTHENTICATED)
        walk(away = false, afterSeconds = 0, expected = PresenceState.PRESENT_COOLDOWN)
        walk(away = true, afterSeconds = 1, expected = PresenceState.ABSENT)
        assertEquals("○ Nicht in Reichweite", screen()[3])
        // Coming back after 19 s of absence is below the 20 s gate, so the reader stays in
        // cooldown and waits for a new approach.
        walk(away = false, afterSeconds = 19, expected = PresenceState.PRESENT_COOLDOWN)
        assertEquals("○ Reader erkannt – erneute Authentifizierung wartet auf neue Annäherung", screen()[3])
        // Leaving again restarts the absence clock, and returning after a full 20 s authenticates
        // a second time.
        walk(away = true, afterSeconds = 0, expected = PresenceState.ABSENT)
        walk(away = false, afterSeconds = 20, expected = PresenceState.AUTHENTICATING)
        system.passTime(1)
        assertEquals(PresenceState.AUTHENTICATED, state.snapshot().state)
        assertEquals(2, verdicts.size)
    }

    @Test
    fun backgroundUnlockTimesOutRejectsOtherReadersAndReportsScanErrors() {
        system.launch()
        enable("Access Reader 1")
        // Another reader, with a different id and MAC, comes into range and leaves the state
        // ABSENT.
        AccessReaderStub(system.app, "2", "AA:BB:CC:DD:EE:02") {}.near()
        system.settle()
        assertEquals(PresenceState.ABSENT, state.snapshot().state)
        // The reader leaves before its link setup ends, so it never answers the connection, and
        // within 8 s authentication times out into cooldown.
        system.reader.near()
        system.reader.away()
        system.passTime(8)
        assertEquals(PresenceState.PRESENT_COOLDOWN to "Automatische Authentifizierung: Timeout", state.snapshot().let { it.state to it.status })
        // A scan-result broadcast that carries only an error code shows as a background-scan
        // failure with that code.
        system.app.sendBroadcast(
            Intent(system.app, DigitalKeyScanReceiver::class.java).setAction(DigitalKeyBackgroundScanner.ACTION_SCAN_RESULT)
                .putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 2),
        )
        system.settle()
        assertEquals("❌ Reader-Hintergrundsuche fehlgeschlagen (2)", screen()[2])
    }

    @Test
    fun companionPresenceAuthenticatesAndMarksAbsence() {
        // Drives the companion service directly instead of the screen; the manager is closed once
        // the key exists.
        val service = Robolectric.buildService(DigitalKeyCompanionService::class.java).create().get()
        val manager = DigitalKeyManager(system.app) {}
        system.reader.enroll(manager.createCredential())
        manager.close()
        val reader = system.associate(system.reader.name)
        state.configure(reader.id, system.reader.name, system.reader.mac)
        system.reader.near()
        @Suppress("DEPRECATION")
        service.onDeviceAppeared(reader)
        assertEquals(PresenceState.AUTHENTICATING, state.snapshot().state)
        system.passTime(1)
        assertEquals(PresenceState.AUTHENTICATED to listOf("Zutritt freigegeben"), state.snapshot().state to verdicts)
        @Suppress("DEPRECATION")
        service.onDeviceDisappeared(reader)
        assertEquals(PresenceState.ABSENT to "Disappeared", state.snapshot().let { it.state to it.lastPresenceEvent })
        // After 20 s of absence, a device that is not the reader appears and is rejected as the
        // wrong reader.
        system.passTime(20)
        @Suppress("DEPRECATION")
        service.onDeviceAppeared(system.associate("Kaffeemaschine"))
        assertEquals(PresenceState.ERROR to "Falscher Reader", state.snapshot().let { it.state to it.status })
    }

    @Test
    fun ensureRegisteredRestoresTheReaderIdentityFromTheAssociation() {
        // The configuration has only an association id; ensureRegistered fills in name and MAC
        // from the association and registers the scan.
        state.configure(system.associate(system.reader.name).id, "", "")
        assertTrue(DigitalKeyBackgroundInitializer.ensureRegistered(system.app, BgScanTrigger.APP_START))
        assertEquals(system.reader.name to system.reader.mac.lowercase(), state.snapshot().let { it.readerName to it.readerMac })
        assertTrue(pendingIntentScanRegistered())
        // Unknown id 99 leaves no identity to restore, so registration fails with that status, and
        // disabled automation also returns false.
        state.configure(99, "", "")
        assertFalse(DigitalKeyBackgroundInitializer.ensureRegistered(system.app, BgScanTrigger.APP_START))
        assertEquals("PendingIntent-Scan nicht registriert: Reader-Identität fehlt", state.snapshot().observationStatus)
        state.disable()
        assertFalse(DigitalKeyBackgroundInitializer.ensureRegistered(system.app, BgScanTrigger.APP_START))
    }

    private fun enable(name: String) {
        tap("Automatik ein")
        assertTrue(system.choose(name))
    }

    /**
     * Time passes before the reader moves, so each step's delay counts as time spent in the
     * previous position.
     */
    private fun walk(away: Boolean, afterSeconds: Long, expected: PresenceState) {
        system.passTime(afterSeconds)
        if (away) system.reader.away() else system.reader.near()
        system.settle()
        assertEquals(expected, state.snapshot().state)
    }

    /**
     * Only scans that have a PendingIntent count, which excludes the manual callback scan.
     */
    private fun pendingIntentScanRegistered() = system.app.getSystemService(BluetoothManager::class.java).adapter
        .bluetoothLeScanner.let { scanner -> shadowOf(scanner).activeScans.any { it.pendingIntent() != null } }

    private fun screen() = system.screen().map { it.text.toString() }

    /**
     * Exactly one button must carry the label, and queued work is settled after the click.
     */
    private fun tap(label: String) {
        system.screen().filterIsInstance<Button>().single { it.text == label }.performClick()
        system.settle()
    }
}
