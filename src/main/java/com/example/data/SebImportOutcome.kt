/*
 * Outcome of a SEB import: applied with an expiry, or expired.
 */
package com.example.data

sealed interface SebImportOutcome {
    data class Applied(val expiresAtMillis: Long) : SebImportOutcome
    data object Expired : SebImportOutcome
}
