package de.ralbeno.familienplaner.digitalkey

/**
 * Reports each signing step of KeystoreCredentialStore.sign through the client.
 */
class SignatureCallback(private val client: BleReaderClient) : (String) -> Unit {
    override fun invoke(step: String) = client.mark(step)
}
