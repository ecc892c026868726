/*
 * Exercises DigitalKeyManager against system.reader: setting up the key, a full manual scan,
 * connect and proof session, a foreign enrolled key, scanning without Bluetooth or without a
 * reader, and connecting without a key. Status messages are collected in order, so most checks
 * read the last one.
 */
package de.ralbeno.familienplaner.digitalkey

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DigitalKeyManagerTest {
    private val verdicts = mutableListOf<String>()
    private val system = AndroidSystemStub { verdicts += it }
    private val statuses = mutableListOf<String>()
    private val manager = DigitalKeyManager(system.app) { statuses += it }

    @After
    fun close() = manager.close()

    @Test
    fun setUpKeyOnceAndKeepIt() {
        assertEquals("{\"configured\":false,\"keystore\":\"ready\"}", manager.statusJson())
        val credential = manager.createCredential()
        val status = JSONObject(manager.statusJson())
        assertEquals(true, status.getBoolean("configured"))
        assertEquals(DigitalKeyManager.shortId(credential.id), status.getString("credential_id"))
        assertEquals(false, status.getBoolean("hardware_backed"))
        // A second create returns the same id, and a new manager loads it, so the key outlives the
        // manager that made it.
        assertEquals(credential.id, manager.createCredential().id)
        assertEquals(credential.id, DigitalKeyManager(system.app) {}.credential()?.id)
    }

    @Test
    fun manualSessionIsAcceptedByTheReader() {
        system.reader.enroll(manager.createCredential())
        session()
        assertEquals(listOf("Zutritt freigegeben"), verdicts)
        assertTrue("GATT Proof Write bestätigt – PHONE_AUTHENTICATED am Reader prüfen" in statuses)
        // Once the proof is written, a new authentication is refused because of the session's
        // state.
        manager.authenticate()
        assertEquals("FEHLER bei Authentifizierung starten: Ungueltiger Auth-State PROOF_WRITTEN", statuses.last())
    }

    @Test
    fun readerRefusesAKeyThatIsNotTheEnrolledOne() {
        val credential = manager.createCredential()
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
        val otherPem = "-----BEGIN PUBLIC KEY-----\n${Base64.getEncoder().encodeToString(otherKey.encoded)}\n-----END PUBLIC KEY-----\n"
        // The credential id is the same but the public key is foreign, so the reader's signature
        // check fails.
        system.reader.enroll(credential.copy(publicKeyPem = otherPem))
        session()
        assertEquals(listOf("Zutritt verweigert"), verdicts)
    }

    @Test
    fun scanNeedsBluetoothAndFindsNothingOutOfRange() {
        system.bluetooth(false)
        manager.scan()
        assertEquals("Bluetooth nicht bereit", statuses.last())
        system.bluetooth(true)
        manager.scan()
        // The scan gives up between 9 and 10 seconds without a result.
        system.passTime(9)
        assertEquals("Reader wird gesucht", statuses.last())
        system.passTime(1)
        assertEquals("Reader nicht gefunden", statuses.last())
        // Connecting needs a reader that a scan has found first.
        manager.connect()
        assertEquals("Zuerst Reader suchen", statuses.last())
    }

    @Test
    fun connectWithoutKeyFailsToLoadIt() {
        session()
        // Without a key the session stops while loading it, and no proof reaches the reader.
        assertTrue("FEHLER bei Keystore-Key laden: Geraeteschluessel nicht eingerichtet" in statuses)
        assertTrue(verdicts.isEmpty())
    }

    private fun session() {
        system.reader.near()
        manager.scan()
        system.settle()
        assertEquals("Reader gefunden: Access Reader 1", statuses.last())
        manager.connect()
        // One second lets the reader's delayed link setup and the proof exchange run.
        system.passTime(1)
    }
}
