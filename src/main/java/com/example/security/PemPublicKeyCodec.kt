package com.example.security

import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Reads an RSA public key from a PEM "PUBLIC KEY" block (X.509 SubjectPublicKeyInfo).
 */
object PemPublicKeyCodec {
    private val PEM_BLOCK = Regex("-----BEGIN PUBLIC KEY-----(.*?)-----END PUBLIC KEY-----", RegexOption.DOT_MATCHES_ALL)

    fun looksLikePem(fileName: String?, bytes: ByteArray): Boolean {
        if (fileName?.trim()?.endsWith(".pem", ignoreCase = true) == true) return true
        val head = String(bytes, 0, minOf(bytes.size, 256), Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        return head.startsWith("-----BEGIN ")
    }

    /** Returns the key's SPKI as base64 (no line breaks), or null when no RSA public key is found. */
    fun decode(pemText: String): String? = try {
        val body = PEM_BLOCK.find(pemText)?.groupValues?.get(1)
        if (body == null) {
            null
        } else {
            val der = SecurityCrypto.decodeBase64(body)
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
            if (key is RSAPublicKey) Base64.getEncoder().encodeToString(key.encoded) else null
        }
    } catch (e: Exception) {
        null
    }
}
