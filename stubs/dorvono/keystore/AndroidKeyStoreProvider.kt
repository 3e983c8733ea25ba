// Stand-in for the "AndroidKeyStore" JCA provider that Android devices have and Robolectric (the host
// for the tests and the start) lacks. CredentialEncryption asks it for an AES key by alias and, when
// none is there, generates one with a KeyGenParameterSpec. Here keys are plain SecretKeySpec("AES")
// values in an in-memory map shared by the process (each Robolectric sandbox has its own), so the
// default provider's AES/GCM can use them. Only KeyStore and KeyGenerator("AES") are offered.
// Call AndroidKeyStoreProvider.install() before use.
package dorvono.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreProvider {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    /**
     * Keys live only in this map, so they vanish when the process ends, while Android Keystore
     * keys persist on the device. Every store instance and generator in the process shares the
     * map.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Adds the provider unless one named "AndroidKeyStore" is already there; safe to call repeatedly.
     * A copy left by another Robolectric sandbox (same class, other class loader) is replaced, so the
     * KeyGenParameterSpec this copy checks against is the one the caller's code builds.
     */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is KeyStoreProvider) return
        if (present != null) {
            if (present.javaClass.name != KeyStoreProvider::class.java.name) return
            Security.removeProvider(NAME)
        }
        Security.addProvider(KeyStoreProvider())
    }

    private class KeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
        init {
            putService(object : Provider.Service(this@KeyStoreProvider, "KeyStore", NAME, InMemoryKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = InMemoryKeyStore()
            })
            putService(object : Provider.Service(this@KeyStoreProvider, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
            })
        }
    }

    /** Holds secret keys only; there are no certificates and nothing to load from or store to. */
    private class InMemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("the in-memory key store is not saved")
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        // Keystore keys need no password, so getEntry(alias, null) answers too.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created?.let { Date(it.time) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("only secret keys are kept here")
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw KeyStoreException("encoded keys are not accepted")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw KeyStoreException("certificates are not kept here")
        }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** Like the real one, needs a KeyGenParameterSpec; the key is stored under its keystoreAlias. */
    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keyBits = 256
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            }
            val bits = if (params.keySize == -1) 256 else params.keySize
            if (bits != 128 && bits != 192 && bits != 256) {
                throw InvalidAlgorithmParameterException("unsupported AES key size: $bits")
            }
            alias = params.keystoreAlias
            keyBits = bits
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        }

        override fun engineGenerateKey(): SecretKey {
            val target = checkNotNull(alias) { "KeyGenerator not initialised" }
            val bytes = ByteArray(keyBits / 8)
            (random ?: SecureRandom()).nextBytes(bytes)
            // A plain SecretKeySpec whose getEncoded returns the raw bytes, while real Keystore
            // keys never expose their material. Purposes, block modes and other limits in the spec
            // are neither recorded nor enforced.
            val key = SecretKeySpec(bytes, "AES")
            entries[target] = Entry(key, Date())
            return key
        }
    }
}
