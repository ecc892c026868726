/*
 * Gives callers one credential store and one BLE client built on that store, and passes scan,
 * connect, authenticate and close straight through to the client.
 */
package de.ralbeno.familienplaner.digitalkey

import android.content.Context
import org.json.JSONObject

class DigitalKeyManager(context: Context, status: (String) -> Unit) {
    private val store = KeystoreCredentialStore(context)
    private val ble = BleReaderClient(context, store, status)

    fun credential(): DigitalCredential? = store.current()
    fun createCredential(): DigitalCredential = store.create()

    /**
     * Returns either the full status of the current credential or a fixed object with configured
     * set to false.
     */
    fun statusJson(): String = store.current()?.let {
        JSONObject()
            .put("configured", true)
            .put("credential_id", shortId(it.id))
            .put("keystore", "ready")
            .put("hardware_backed", it.hardwareBacked)
            .put("strongbox", it.strongBox)
            .toString()
    } ?: "{\"configured\":false,\"keystore\":\"ready\"}"

    fun scan() = ble.scan()
    fun connect() = ble.connect()
    fun authenticate() = ble.authenticate()
    fun close() = ble.close()

    companion object {
        // Ids of 13 characters or fewer are returned unchanged, since 9 + 3 + 4 = 16 would make
        // them longer. A 20-character id becomes its first 9 characters, "..." and its last 4.
        fun shortId(id: String): String = if (id.length <= 13) id else id.take(9) + "..." + id.takeLast(4)
    }
}
