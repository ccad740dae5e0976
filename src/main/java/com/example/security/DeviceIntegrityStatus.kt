/*
 * Pairs each check's flag with its reason; inspect sets flags from non-null reasons.
 */
package com.example.security

data class DeviceIntegrityStatus(
    val isVirtualEnvironment: Boolean = false,
    val virtualReason: String? = null,

    val hasScreenMirroring: Boolean = false,
    val mirroringReason: String? = null
)
