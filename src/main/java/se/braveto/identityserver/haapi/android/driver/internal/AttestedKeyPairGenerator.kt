/*
 * Creates a signing key pair inside the Android Keystore, bound to a caller-supplied attestation
 * challenge, and then reads back the certificate chain stored under the same alias. generate
 * builds a KeyGenParameterSpec from the configured algorithm, lets the optional builderConfigurer
 * adjust it, and returns the key pair with that chain. deleteKeyPair removes the entry by alias.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.Certificate
import java.security.cert.CertificateException

internal class AttestedKeyPairGenerator(private val _config: Config = DEFAULT_CONFIG) {
	val keyPairAlgorithmConfig = _config.keyPairAlgorithm

	data class Config(
		val keyPairAlgorithm: KeyPairAlgorithmConfig,
		val builderConfigurer: (KeyGenParameterSpec.Builder) -> Unit = { }
	)

	@Throws(
		NoSuchAlgorithmException::class,
		NoSuchProviderException::class,
		IllegalArgumentException::class,
		KeyStoreException::class,
		InvalidAlgorithmParameterException::class,
		IOException::class,
		CertificateException::class
	)
	fun generate(challenge: ByteArray, alias: String): GenerationResult {
		val keyGenParameterBuilder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
		keyGenParameterBuilder.setAlgorithmParameterSpec(_config.keyPairAlgorithm.algorithmParameterSpec)
		keyGenParameterBuilder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)

		// The configurer runs after the defaults, so it can override the algorithm parameters or
		// digests. It runs before the challenge is set, so any challenge it sets is replaced on
		// the next step.
		_config.builderConfigurer(keyGenParameterBuilder)

		keyGenParameterBuilder.setAttestationChallenge(challenge)

		val keyGenParamSpec = keyGenParameterBuilder.build()

		val keyPairGenerator = KeyPairGenerator.getInstance(_config.keyPairAlgorithm.algorithmType, "AndroidKeyStore")
		keyPairGenerator.initialize(keyGenParamSpec)

		val keyPair = keyPairGenerator.generateKeyPair()
		val attestationCertificateChain = getAttestationCertificateChain(alias)

		return GenerationResult(keyPair, attestationCertificateChain)
	}

	@Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
	private fun getAttestationCertificateChain(keyAlias: String): List<Certificate?> {
		val keyStore = KeyStore.getInstance("AndroidKeyStore")
		// Loading with null parameters is how the Android Keystore provider is opened; it needs no
		// stream or password.
		keyStore.load(null)
		val certificates = keyStore.getCertificateChain(keyAlias)
		return certificates.toList()
	}

	fun deleteKeyPair(alias: String) {
		val keyStore = KeyStore.getInstance("AndroidKeyStore")
		keyStore.load(null)
		keyStore.deleteEntry(alias)
	}

	internal data class GenerationResult(val keyPair: KeyPair, val certificateChain: List<Certificate?>)

	internal companion object {
		/**
		 * Without an explicit config, keys use the ES256 algorithm settings and no extra builder
		 * changes.
		 */
		private val DEFAULT_CONFIG = Config(KeyPairAlgorithmConfig.ES256)
	}
}
