package com.example.ui

import android.net.Uri

internal class RawBytesReadAction(
    private val viewModel: ExamViewModel,
    private val sourceUri: Uri
) {
    // A missing stream yields a successful null result; only exceptions become failures.
    suspend fun invoke(): Result<ByteArray?> = try {
        // use closes the stream even if reading fails; the whole content is held in memory.
        Result.success(viewModel.appContext.contentResolver.openInputStream(sourceUri)?.use { it.readBytes() })
    } catch (e: Exception) {
        Result.failure(e)
    }
}
