package eu.evlerex.jalranex.util

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The lock's cipher: AES in ECB mode without padding. The challenge and every lock command are
 * single 16-byte blocks and the user key k_u is the 16-byte AES key, so data must be a whole
 * number of 16-byte blocks. decrypt undoes encrypt with the same key; both return a new array.
 */
object Crypto {
    private const val TRANSFORMATION = "AES/ECB/NoPadding"

    fun encrypt(key: ByteArray, data: ByteArray): ByteArray = apply(Cipher.ENCRYPT_MODE, key, data)

    fun decrypt(key: ByteArray, data: ByteArray): ByteArray = apply(Cipher.DECRYPT_MODE, key, data)

    private fun apply(mode: Int, key: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, SecretKeySpec(key, "AES"))
        return cipher.doFinal(data)
    }
}
