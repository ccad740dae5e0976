package com.example.security

import com.example.security.ExamWebReloadPolicy.isUsableExamWebUrl
import com.example.security.ExamWebReloadPolicy.resolveReloadTarget
import com.example.security.ExamWebReloadPolicy.shouldIgnoreMainFrameError
import com.example.security.ExamWebReloadPolicy.shouldShowErrorCurtainForHttpStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExamWebReloadPolicyTest {
    private val exam = "http://10.0.0.5/exam"

    @Test
    fun usableUrls() {
        assertTrue(isUsableExamWebUrl(" HTTPS://ujian.sch.id:8443/soal?id=1 "))
        listOf(null, "", "about:blank", "data:text/html,x", "chrome-error://chromewebdata/", "http://", "file:///x")
            .forEach { assertFalse(it, isUsableExamWebUrl(it)) }
    }

    @Test
    fun reloadTargetPrefersCurrentThenLastValidThenExamUrl() {
        assertEquals("http://a/2", resolveReloadTarget(" http://a/2 ", "http://a/1", exam))
        assertEquals("http://a/1", resolveReloadTarget("chrome-error://chromewebdata/", "http://a/1", exam))
        assertEquals(exam, resolveReloadTarget(null, "about:blank", " $exam"))
    }

    @Test
    fun mainFrameErrorsIgnoredOnlyForUnusableUrlsOrAbortAfterReload() {
        assertTrue(shouldIgnoreMainFrameError("about:blank", -6, "net::ERR_CONNECTION_REFUSED", false))
        assertTrue(shouldIgnoreMainFrameError(exam, -1, "net::ERR_ABORTED", true))
        assertTrue(shouldIgnoreMainFrameError(exam, -1, "Request Cancelled", true))
        assertFalse(shouldIgnoreMainFrameError(exam, -1, "net::ERR_ABORTED", false))
        assertFalse(shouldIgnoreMainFrameError(exam, -6, "net::ERR_CONNECTION_REFUSED", true))
    }

    @Test
    fun errorCurtainForHttpErrorsExceptAuth() {
        listOf(400, 404, 500, 599).forEach { assertTrue(shouldShowErrorCurtainForHttpStatus(it)) }
        listOf(0, 200, 302, 399, 401, 403, 600).forEach { assertFalse(shouldShowErrorCurtainForHttpStatus(it)) }
    }
}
