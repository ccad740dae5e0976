/*
 * Holds versioned branding data: institution name, logo and splash URLs with their SHA-256
 * strings, a signature with its algorithm name, and footer text that defaults to empty.
 */
package com.example.security

data class BrandingManifest(
    val version: Int,
    val institutionName: String,
    val logoUrl: String,
    val logoSha256: String,
    val splashUrl: String,
    val splashSha256: String,
    val sigAlg: String,
    val signature: String,
    val footerText: String = ""
)
