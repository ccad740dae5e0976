/*
 * Shows the pending message, if any, and consumes it only after showSnackbar returns when the
 * snackbar is dismissed.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

suspend fun MainActivity.handleSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    snackbarMessage: State<String?>
) {
    val msg = snackbarMessage.value ?: return
    snackbarHostState.showSnackbar(msg)
    viewModel.consumeSnackbar()
}
