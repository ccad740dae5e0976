/*
 * Records the outcome of a branding sync: an updated flag, version, institution name, and logo and
 * splash paths, either of which may be null.
 */
package com.example.security

data class BrandingSyncResult(
    val updated: Boolean,
    val version: Int,
    val institutionName: String,
    val logoPath: String?,
    val splashPath: String?,
    val footerText: String = ""
)
