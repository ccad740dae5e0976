package com.example.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.util.Base64

class PemPublicKeyCodecTest {
    private fun pem(der: ByteArray) = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END PUBLIC KEY-----\n"

    @Test
    fun looksLikePemByNameOrHeader() {
        assertTrue(PemPublicKeyCodec.looksLikePem("kunci.PEM", ByteArray(0)))
        assertTrue(PemPublicKeyCodec.looksLikePem(null, "\uFEFF\n-----BEGIN PUBLIC KEY-----".toByteArray()))
        assertFalse(PemPublicKeyCodec.looksLikePem("ujian.seb", "<?xml version=\"1.0\"?>".toByteArray()))
    }

    @Test
    fun decodeReturnsSpkiOnlyForRsaKeys() {
        val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded
        val ec = KeyPairGenerator.getInstance("EC").generateKeyPair().public.encoded
        assertEquals(Base64.getEncoder().encodeToString(rsa), PemPublicKeyCodec.decode("catatan\n" + pem(rsa)))
        assertNull(PemPublicKeyCodec.decode(pem(ec)))
        assertNull(PemPublicKeyCodec.decode(pem(ByteArray(40) { 7 })))
        assertNull(PemPublicKeyCodec.decode(Base64.getEncoder().encodeToString(rsa)))
    }
}
