/*
 * Decode outcome: parsed config, password needed, or error message.
 */
package com.example.security

sealed interface SebDecodeResult {
    data class Success(val data: SebConfigData) : SebDecodeResult
    data object PasswordRequired : SebDecodeResult
    data class Error(val message: String) : SebDecodeResult
}
