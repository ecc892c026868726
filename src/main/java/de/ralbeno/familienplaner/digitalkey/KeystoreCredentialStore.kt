/*
 * Keeps one P-256 signing key in the Android Keystore under a fixed alias and pairs it with a
 * phone credential id stored in private shared preferences. create returns the existing credential
 * when both parts exist. Otherwise it generates a key, trying StrongBox first on API 28+ and
 * falling back to the normal keystore, then saves a new id. current rebuilds the credential from
 * both stores with a PEM public key and hardware-backing flags. sign returns a SHA-256 ECDSA
 * signature and reports each step through a callback.
 */
package de.ralbeno.familienplaner.digitalkey

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class KeystoreCredentialStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("digital_key", Context.MODE_PRIVATE)
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private val alias = "familienplaner.digital-key.p256.v1"

    fun current(): DigitalCredential? {
        // If either the id or the key entry is missing, the result is null, so create treats that
        // as no credential and generates again.
        val id = prefs.getString("credential_id", null) ?: return null
        val certificate = keyStore.getCertificate(alias) ?: return null
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey ?: return null
        // KeyInfo reports where the key lives; securityLevel exists only from API 31, so StrongBox
        // is reported as false on older versions.
        val info = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
            .getKeySpec(privateKey, KeyInfo::class.java)
        val strongBox = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        } else false
        return DigitalCredential(id, pem(certificate.publicKey.encoded), info.isInsideSecureHardware, strongBox)
    }

    fun create(): DigitalCredential {
        current()?.let { return it }
        // The id is generated before the key but stored only after generation succeeds, so a
        // throwing fallback leaves no id behind.
        val id = "PHONE-${DigitalKeyProtocol.randomHex(16).uppercase()}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Any failure of the StrongBox attempt deletes a possibly partial entry and retries
            // without StrongBox; a failure of the fallback propagates.
            try { generate(true) } catch (_: StrongBoxUnavailableException) { keyStore.deleteEntry(alias); generate(false) }
            catch (_: Exception) { keyStore.deleteEntry(alias); generate(false) }
        } else generate(false)
        prefs.edit().putString("credential_id", id).apply()
        return requireNotNull(current()) { "Keystore credential could not be created" }
    }

    private fun generate(strongBox: Boolean) {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .also { builder -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setIsStrongBoxBacked(strongBox) }
            .build()
        // generateKeyPair stores the pair under the alias; the returned pair is discarded because
        // current reads it back from the keystore.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply { initialize(spec); generateKeyPair() }
    }

    fun sign(payload: ByteArray, progress: (String) -> Unit = {}): ByteArray {
        check(keyStore.containsAlias(alias)) { "Keystore alias unavailable" }
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: throw IllegalStateException("Private key unavailable")
        // SHA256withECDSA needs an EC key, so any other key type fails here before signing.
        check(privateKey.algorithm.equals("EC", ignoreCase = true)) { "Keystore key is not EC" }
        progress("Keystore-Key gefunden")
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey); progress("Signature.initSign erfolgreich")
            update(payload); progress("Signature.update erfolgreich")
        }
        // The output is ASN.1 DER, not raw r and s, so its length varies between signatures.
        val der = signature.sign()
        progress("Signature.sign erfolgreich")
        check(der.isNotEmpty()) { "Empty DER signature" }
        return der
    }

    /**
     * The X.509-encoded public key is Base64-encoded in 64-character lines between PEM markers,
     * with a trailing newline.
     */
    private fun pem(encoded: ByteArray) = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.encodeToString(encoded, Base64.NO_WRAP).chunked(64).joinToString("\n") +
        "\n-----END PUBLIC KEY-----\n"
}
