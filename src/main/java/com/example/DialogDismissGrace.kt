/*
 * Starts a 1500 ms grace window only when allowed dialogs go from open to closed, then saves the
 * current state.
 */
package com.example

import android.os.SystemClock

fun MainActivity.applyDialogDismissGrace(anyAllowedDialogOpen: Boolean) {
    if (wasAnyAllowedDialogOpen && !anyAllowedDialogOpen) {
        dialogDismissGraceUntilMs = SystemClock.elapsedRealtime() + 1500L
    }
    wasAnyAllowedDialogOpen = anyAllowedDialogOpen
}
