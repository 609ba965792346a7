/*
 * STAND-IN for the device's Android keystore (on a device the platform provides it): a JCA
 * provider named "AndroidKeyStore" whose EC key pair generator takes the platform's
 * KeyGenParameterSpec, makes the key for its alias with a certificate that carries the
 * attestation challenge, and whose KeyStore serves and deletes those entries. Tests and the start
 * add it with install() and take it away with uninstall().
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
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
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Registers a JCA provider whose EC key pair generator keeps each generated pair in the shared
 * entries map, by alias, and whose KeyStore reads and deletes from that map, so a key must be
 * generated before it can be looked up. Unlike the platform keystore, the chain is one self-signed
 * certificate, valid for a day, whose attestation extension holds only the challenge as an octet
 * string rather than a full key description. Entries live in memory only and have no creation
 * date.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    class Entry(val keyPair: KeyPair, val chain: Array<Certificate>)

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val keyPair = KeyPairGenerator.getInstance("EC", BC).apply { initialize(spec.algorithmParameterSpec) }
                .generateKeyPair()
            val name = X500Name("CN=${spec.keystoreAlias}")
            val builder = JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), name, keyPair.public
            )
            spec.attestationChallenge?.takeIf { attests }?.let {
                builder.addExtension(ASN1ObjectIdentifier(IdentityServer.ATTESTATION_OID), false, DEROctetString(it))
            }
            val certificate = JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(keyPair.private)))
            entries[spec.keystoreAlias] = Entry(keyPair, arrayOf(certificate))
            return keyPair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.keyPair?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain.first() == cert }?.key
    }

    companion object {
        private val BC = BouncyCastleProvider()
        /** The keys made so far, by alias. */
        val entries = ConcurrentHashMap<String, Entry>()
        /** False plays a device whose keys carry no attestation. */
        @Volatile var attests = true

        fun install() {
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        fun uninstall() {
            Security.removeProvider("AndroidKeyStore")
            entries.clear()
            attests = true
        }
    }
}
