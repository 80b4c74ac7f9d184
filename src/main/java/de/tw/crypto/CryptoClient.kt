/*
 * Creates Diffie-Hellman key pairs on a group stored in shared preferences, turns a peer's Base64
 * public value into a Base64 shared secret, and decrypts AES-CFB data. generateSharedSecret builds
 * the peer key from the private key's own p and g, so both sides must use the same group.
 */
package de.tw.crypto

import android.content.Context
import android.util.Base64
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.util.TKMConstants
import de.tw.kotlinutils.string
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.interfaces.DHPrivateKey
import javax.crypto.interfaces.DHPublicKey
import javax.crypto.spec.DHParameterSpec
import javax.crypto.spec.DHPublicKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import logging.Level
import logging.LoggerImplementationKt

object CryptoClient {

	private val log: LoggerImplementationKt = TKMApp.logger.getLoggerKt(javaClass)

	fun generateKeyPair(): KeyPair? {
		val prefs = TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
		// DH parameters are taken once and then reused from the preferences; a stored group below
		// 2048 bits is replaced
		var generatorString by prefs.string(null, "DHGenerator")
		var moduloPrimeString by prefs.string(null, "DHPrime")
		return try {
			// Both strings are parsed as hex, and a malformed stored value throws
			// NumberFormatException, which the catch below turns into a null result.
			val diffieHellmanParameterSpec = if (generatorString != null && moduloPrimeString != null && BigInteger(moduloPrimeString!!, 16).bitLength() >= 2048) {
				DHParameterSpec(BigInteger(moduloPrimeString!!, 16), BigInteger(generatorString!!, 16))
			} else {
				// the provider's default 2048-bit group; generating a new one of that size takes minutes
				val paramGen = KeyPairGenerator.getInstance("DH")
				paramGen.initialize(2048, SecureRandom())
				val diffieHellmanParameterSpec = (paramGen.generateKeyPair().public as DHPublicKey).params
				// Assigning the delegated properties writes g and p as hex to the preferences, so
				// later calls take the first branch.
				generatorString = diffieHellmanParameterSpec.g.toString(16)
				moduloPrimeString = diffieHellmanParameterSpec.p.toString(16)
				diffieHellmanParameterSpec
			}

			val keyPairGenerator = KeyPairGenerator.getInstance("DH")
			keyPairGenerator.initialize(diffieHellmanParameterSpec, SecureRandom())
			keyPairGenerator.generateKeyPair()
		} catch (e: Exception) {
			log.doLogFormatted(Level.ERROR, "Diffie-Hellman key pair not generated", e)
			null
		}
	}

	fun generateSharedSecret(privateKey: DHPrivateKey, otherPublicKey: String?): String? {
		// A null peer value returns null at once, but decoding sits outside the try, so a
		// malformed Base64 string throws instead of giving null.
		val otherPublicKeyBytes = Base64.decode(otherPublicKey ?: return null, Base64.NO_WRAP)
		return try {
			// Signum 1 reads the bytes as an unsigned big-endian number, so a leading byte of 0x80
			// or more still gives a positive value.
			val otherPublicValue = BigInteger(1, otherPublicKeyBytes)
			val keySpec = DHPublicKeySpec(otherPublicValue, privateKey.params.p, privateKey.params.g)

			val keyFactory = KeyFactory.getInstance("DH")
			val publicKey = keyFactory.generatePublic(keySpec)

			val keyAgree = KeyAgreement.getInstance("DH")
			keyAgree.init(privateKey)
			keyAgree.doPhase(publicKey, true)
			Base64.encodeToString(keyAgree.generateSecret(), Base64.NO_WRAP)
		} catch (ignore: Exception) {
			null
		}

	}


	fun decryptAesCfb(data: String?, key: String): String {
		// Both decodes run before the try, so their errors are not wrapped in the exception below.
		val keyByte = Base64.decode(key, Base64.DEFAULT)
		val dataByte = Base64.decode(data, Base64.DEFAULT)

		try {
			val digest = MessageDigest.getInstance("SHA-256")
			digest.update(keyByte)
			// SHA-256 turns a key of any length into 32 bytes, so the cipher runs as AES-256.
			val hashedKey = digest.digest()
			val ivByte = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
			val ivParams = IvParameterSpec(ivByte)
			val skeySpec = SecretKeySpec(hashedKey, "AES")
			// CFB without padding gives exactly as many plaintext bytes as ciphertext bytes: 20
			// in, 20 out.
			val aesCipher = Cipher.getInstance("AES/CFB/NoPadding")
			aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams)
			val result = aesCipher.doFinal(dataByte)
			return String(result)
		} catch (e: Exception) {
			// Any failure, from a missing algorithm to a wrong key, surfaces as this one type
			// without its cause.
			throw InvalidAlgorithmParameterException("decrypt error")
		}
	}
}
