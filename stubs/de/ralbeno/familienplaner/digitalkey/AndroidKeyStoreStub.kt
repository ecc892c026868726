// Stand-in for the phone's key store, which Robolectric lacks: a java.security.Provider named
// "AndroidKeyStore" with only what KeystoreCredentialStore calls. Keys are plain software P-256
// pairs kept in memory; nothing here is secure hardware, and KeyInfo says so.
package de.ralbeno.familienplaner.digitalkey

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore") {
    /** Entries by alias, shared by every KeyStore instance as the system's key store is. */
    private val pairs = Collections.synchronizedMap(mutableMapOf<String, KeyPair>())

    init {
        service("KeyStore") { Store() }
        service("KeyPairGenerator") { Generator() }
        service("KeyFactory") { Factory() }
    }

    private fun service(type: String, create: () -> Any) {
        val algorithm = if (type == "KeyStore") "AndroidKeyStore" else "EC"
        putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = create()
        })
    }

    /** A certificate that only carries the public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Both verify calls accept any key without checking a signature, and getEncoded gives only
         * the public key's encoding, whereas the Android Keystore returns a real X.509 certificate
         * that verify checks.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey() = key
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases() = Collections.enumeration(pairs.keys.toList())
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * No creation date is kept, so this gives null, where the Android Keystore reports when
         * the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing keys throws here, whereas the Android Keystore accepts imported key entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec missing" }
            // This stand-in plays a phone without StrongBox, as the store's fallback expects.
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox on this device")
            // Only the spec's alias and curve are used, so purposes, digests and
            // user-authentication settings are not enforced on the key, unlike in the Android
            // Keystore.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            pairs[spec.keystoreAlias] = pair
            return pair
        }
    }

    private inner class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = pairs.entries.firstOrNull { it.value.private == key }?.key
            require(keySpec == KeyInfo::class.java && alias != null) { "Only KeyInfo of stored keys" }
            // The KeyInfo is fixed whatever spec made the key (256 bits, sign and verify, SHA-256
            // only, no user authentication, software level), where the Android Keystore reports
            // each key's own properties.
            return keySpec.cast(
                KeyInfo(
                    alias, false, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    emptyArray(), emptyArray(), arrayOf(KeyProperties.DIGEST_SHA256), emptyArray(),
                    false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
                ),
            )
        }

        override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = unsupported()
        override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = unsupported()
        override fun engineTranslateKey(key: Key): Key = unsupported()
    }

    companion object {
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Not part of the stand-in")

        /** Installs a fresh, empty key store in place of any earlier one. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
