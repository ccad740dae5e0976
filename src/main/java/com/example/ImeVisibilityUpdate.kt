package com.example

import android.os.SystemClock

fun MainActivity.applyImeVisibilityUpdate(imeBottomPx: Int) {
    val imeNowVisible = imeBottomPx > 0
    // Repeated insets with unchanged height and visibility must not extend the grace window.
    if (imeNowVisible == isImeVisible && imeBottomPx == lastImeHeightPx) return

    isImeVisible = imeNowVisible
    lastImeHeightPx = imeBottomPx
    // Keyboard show/hide shifts window focus; give the focus guard a grace period.
    imeTransitionGraceUntilMs = SystemClock.elapsedRealtime() + 1500L
    cancelPendingFocusLossViolation()
}
