package com.example.ui

import com.example.security.SebDecodeResult
import com.example.security.SebFileCodec

internal class SebDecodeAction(private val rawBytes: ByteArray, private val optionalPassword: String?) {
    /**
     * A null password is passed through as is, and decoding reruns on every call.
     */
    suspend operator fun invoke(): SebDecodeResult = SebFileCodec.decodeSeb(rawBytes, optionalPassword)
}
