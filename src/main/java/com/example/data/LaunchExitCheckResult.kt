package com.example.data

import com.example.model.LastExitRecord

/**
 * What the startup integrity pass discovered about how the previous app instance
 * was terminated. We always surface the newest on-disk record when we have one,
 * and flag it as a *newly detected* abnormal exit only when this launch found an
 * interrupted session and recorded it.
 */
data class LaunchExitCheckResult(
    val latestRecord: LastExitRecord?,
    val newlyDetectedAbnormalExit: Boolean,
)
