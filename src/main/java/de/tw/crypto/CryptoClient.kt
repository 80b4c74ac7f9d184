package de.tw.crypto

import android.content.Context
import android.util.Base64
import de.cytevex.tkm.TKMApp
import de.tw.kotlinutils.string
import java.math.BigInteger
import java.security.AlgorithmParameterGenerator
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.interfaces.DHPrivateKey
import javax.crypto.spec.DHGenParameterSpec
import javax.crypto.spec.DHParameterSpec
import javax.crypto.spec.DHPublicKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import logging.LoggerImplementationKt

object CryptoClient {

	private val log: LoggerImplementationKt = TKMApp.logger.getLoggerKt(javaClass)

	fun generateKeyPair(): KeyPair? {
		val prefs = TKMApp.appContext.getSharedPreferences("de.jalnotia.sipuseragent.userdata", Context.MODE_PRIVATE)
		// DH parameters are generated once and then reused from the preferences
		var generatorString by prefs.string(null, "DHGenerator")
		var moduloPrimeString by prefs.string(null, "DHPrime")
		return try {
			val diffieHellmanParameterSpec = if (generatorString != null && moduloPrimeString != null) {
				DHParameterSpec(BigInteger(moduloPrimeString!!, 16), BigInteger(generatorString!!, 16))
			} else {
				val paramGen = AlgorithmParameterGenerator.getInstance("DH")
				paramGen.init(DHGenParameterSpec(256, 256), SecureRandom())
				val diffieHellmanParams = paramGen.generateParameters()
				val diffieHellmanParameterSpec = diffieHellmanParams.getParameterSpec(DHParameterSpec::class.java)
				generatorString = diffieHellmanParameterSpec.g.toString(16)
				moduloPrimeString = diffieHellmanParameterSpec.p.toString(16)
				diffieHellmanParameterSpec
			}

			val keyPairGenerator = KeyPairGenerator.getInstance("DH")
			keyPairGenerator.initialize(diffieHellmanParameterSpec, SecureRandom())
			keyPairGenerator.generateKeyPair()
		} catch (e: Exception) {
			null
		}
	}

	fun generateSharedSecret(privateKey: DHPrivateKey, otherPublicKey: String?): String? {
		val otherPublicKeyByte = Base64.decode(otherPublicKey ?: return null, Base64.NO_WRAP)
		return try {
			val biginteger = BigInteger(1, otherPublicKeyByte)
			val keySpec = DHPublicKeySpec(biginteger, privateKey.params.p, privateKey.params.g)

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
		val keyByte = Base64.decode(key, Base64.DEFAULT)
		val dataByte = Base64.decode(data, Base64.DEFAULT)

		try {
			val digest = MessageDigest.getInstance("SHA-256")
			digest.update(keyByte)
			val hashedKey = digest.digest()
			val ivByte = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
			val ivParams = IvParameterSpec(ivByte)
			val skeySpec = SecretKeySpec(hashedKey, "AES")
			val aesCipher = Cipher.getInstance("AES/CFB/NoPadding")
			aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams)
			val result = aesCipher.doFinal(dataByte)
			return String(result)
		} catch (e: Exception) {
			throw InvalidAlgorithmParameterException("decrypt error")
		}
	}
}
