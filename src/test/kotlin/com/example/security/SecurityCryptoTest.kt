package com.example.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class SecurityCryptoTest {
    private val b64 = Base64.getEncoder()

    @Test
    fun pbkdf2HashAcceptsOnlyTheRightPassword() {
        val salt = ByteArray(16) { it.toByte() }
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("rahasia".toCharArray(), salt, 1000, 256)).encoded
        val stored = "pbkdf2$1000$${b64.encodeToString(salt)}$${b64.encodeToString(hash)}"
        assertTrue(SecurityCrypto.verifyPassword("rahasia", stored))
        assertFalse(SecurityCrypto.verifyPassword("rahasib", stored))
    }

    @Test
    fun sebSha256IsCaseInsensitiveAndWrapped() {
        val hex = MessageDigest.getInstance("SHA-256").digest("keluar".toByteArray())
            .joinToString("") { "%02X".format(it) }
        val wrapped = SecurityCrypto.wrapSebSha256Hash(" $hex ")
        assertTrue(wrapped == "sebsha256$" + hex.lowercase())
        assertTrue(SecurityCrypto.verifyPassword("keluar", wrapped))
        assertTrue(SecurityCrypto.verifyPassword("keluar", "sebsha256$$hex"))
        assertFalse(SecurityCrypto.verifyPassword("Keluar", wrapped))
    }

    @Test
    fun unknownFormatsAreRejected() {
        assertFalse(SecurityCrypto.verifyPassword("x", "md5$9dd4e461268c8034f5c8564e155c67a6"))
        assertFalse(SecurityCrypto.verifyPassword("x", "x"))
        assertFalse(SecurityCrypto.verifyPassword("x", "pbkdf2\$abc\$AA==\$AA=="))
    }

    @Test
    fun rsaSignatureChecksPayloadKeyAndInput() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val spki = b64.encodeToString(keys.public.encoded)
        val sig = Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update("isi".toByteArray()); b64.encodeToString(sign())
        }
        assertTrue(SecurityCrypto.verifyRsaSha256Signature("isi", sig, spki))
        assertFalse(SecurityCrypto.verifyRsaSha256Signature("isi!", sig, spki))
        assertFalse(SecurityCrypto.verifyRsaSha256Signature("isi", sig, "bukan-kunci"))
        assertFalse(SecurityCrypto.verifyRsaSha256Signature("isi", "%%%", spki))
    }
}
