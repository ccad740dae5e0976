package com.example.ui

import com.example.security.PemPublicKeyCodec

internal class SpkiParseAction(private val rawBytes: ByteArray) {
    /**
     * Parses the stored bytes again on each call; the codec decides the result type.
     */
    suspend operator fun invoke() = PemPublicKeyCodec.parseRsaPublicKeySpkiBase64(rawBytes)
}
