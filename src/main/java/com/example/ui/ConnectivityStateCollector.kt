/*
 * Handles each emitted triple by triggering view-model work: syncing pending reports and branding
 * when its first flag is true, and probing server reachability at the student gate for an
 * imported, unexpired exam. The three checks are independent, so one emission may start all of
 * them.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectivityStateCollector(private val viewModel: ExamViewModel) : FlowCollector<Triple<Boolean, Boolean, String?>> {
            override suspend fun emit(value: Triple<Boolean, Boolean, String?>) {
                val isAuthorized = value.first
                if (isAuthorized && viewModel.pendingReportCount.value > 0) {
                    viewModel.syncPendingReportsInternal()
                }
                if (isAuthorized && viewModel.initialized && viewModel._destination.value == AppDestination.StudentGate) {
                    viewModel.syncBrandingInBackground()
                }
                val cfg = viewModel.config.value
                if (viewModel.initialized && viewModel._destination.value == AppDestination.StudentGate &&
                    cfg.sebImported && cfg.examUrl.isNotBlank()
                ) {
                    // An expiry of 0 or less means no expiry; otherwise it lapses once the current
                    // time passes it.
                    val isExpired = cfg.sebExpiresAtMillis > 0L &&
                        System.currentTimeMillis() > cfg.sebExpiresAtMillis
                    if (!isExpired) {
                        viewModel.checkServerReachability(logOnFailure = false)
                    }
                }
            }
        }
