/*
 * Checks entered passwords against stored hashes and publisher signatures against an RSA key. Each
 * check returns false instead of throwing when input is malformed. wrapSebSha256Hash produces the
 * sebsha256 form that verifyPassword reads.
 */
package com.example.security

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Password hashes are "pbkdf2$<iterations>$<saltB64>$<hashB64>" (PBKDF2WithHmacSHA256) or
 * "sebsha256$<hex>" (SHA-256 of the UTF-8 password). Comparisons run in constant time.
 */
object SecurityCrypto {
    private const val SEB_SHA256_PREFIX = "sebsha256$"

    fun verifyPassword(entered: String, storedHash: String): Boolean = try {
        val parts = storedHash.trim().split('$')
        when {
            parts.size == 4 && parts[0] == "pbkdf2" -> {
                // A non-numeric count throws and so yields false. The derived length matches the
                // stored hash: a 32-byte hash asks for 256 bits.
                val iterations = parts[1].toInt()
                val salt = Base64.getDecoder().decode(parts[2])
                val expected = Base64.getDecoder().decode(parts[3])
                if (iterations <= 0 || expected.isEmpty()) {
                    false
                } else {
                    val spec = PBEKeySpec(entered.toCharArray(), salt, iterations, expected.size * 8)
                    val actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
                    MessageDigest.isEqual(actual, expected)
                }
            }
            parts.size == 2 && parts[0] == "sebsha256" -> {
                // Lowercased to match sha256Hex, which emits two lowercase hex digits per byte (64
                // characters in all); the two hex strings are then compared byte by byte in
                // constant time.
                val expected = parts[1].trim().lowercase(Locale.ROOT)
                expected.isNotEmpty() &&
                    MessageDigest.isEqual(sha256Hex(entered.toByteArray(Charsets.UTF_8)).toByteArray(), expected.toByteArray())
            }
            else -> false
        }
    } catch (e: Exception) {
        false
    }

    /**
     * For example, " AB12 " becomes "sebsha256$ab12".
     */
    fun wrapSebSha256Hash(hex: String): String = SEB_SHA256_PREFIX + hex.trim().lowercase(Locale.ROOT)

    fun verifyRsaSha256Signature(payload: String, signatureB64: String, spkiB64: String): Boolean = try {
        // Both the key and the signature pass through decodeBase64, so line breaks inside them are
        // tolerated.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodeBase64(spkiB64)))
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(payload.toByteArray(Charsets.UTF_8))
            verify(decodeBase64(signatureB64))
        }
    } catch (e: Exception) {
        false
    }

    internal fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * White space is removed first, so multi-line PEM bodies decode.
     */
    internal fun decodeBase64(text: String): ByteArray =
        Base64.getDecoder().decode(text.filterNot { it.isWhitespace() })
}
