package com.example.ui

import android.net.Uri

internal class SourceFileNameAction(
    private val viewModel: ExamViewModel,
    private val sourceUri: Uri
) {
    /**
     * The URI is fixed at construction; the view model does the name lookup.
     */
    suspend fun invoke() = viewModel.queryDisplayName(sourceUri)
}
