/*
 * Unit tests for ExamFocusGuardPolicy's two pure functions with now fixed at 100_000.
 * evaluateFocusLoss either ignores a focus loss or schedules a confirmation after a delay.
 * shouldConfirmScheduledFocusLoss decides whether that scheduled loss counts. Five booleans stand
 * for blockers; the two helpers pass them at different argument positions so that each index means
 * the same blocker in both calls.
 */
package com.example.security

import com.example.security.ExamFocusGuardPolicy.FocusLossDecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExamFocusGuardPolicyTest {
    private val now = 100_000L

    private fun evaluate(
        blockers: BooleanArray = BooleanArray(5),
        entry: Long = 0L, dialog: Long = 0L, ime: Long = 0L, imeVisible: Boolean = false
    ) = ExamFocusGuardPolicy.evaluateFocusLoss(
        now, blockers[0], blockers[1], entry, dialog, ime, imeVisible, blockers[2], blockers[3], blockers[4]
    )

    /**
     * Fails with a cast exception if the decision is not a scheduled confirmation.
     */
    private fun delayOf(d: FocusLossDecision) = (d as FocusLossDecision.ScheduleConfirmation).delayMs

    private fun confirm(
        blockers: BooleanArray = BooleanArray(5), inExam: Boolean = true, focus: Boolean = false,
        entry: Long = 0L, dialog: Long = 0L, ime: Long = 0L
    ) = ExamFocusGuardPolicy.shouldConfirmScheduledFocusLoss(
        now, inExam, focus, blockers[2], blockers[3], blockers[4], blockers[0], blockers[1], entry, dialog, ime
    )

    private fun only(i: Int) = BooleanArray(5) { it == i }

    @Test
    fun blockersNeverCount() {
        for (i in 0 until 5) {
            assertEquals(FocusLossDecision.Ignore, evaluate(only(i)))
            assertFalse(confirm(only(i)))
        }
    }

    @Test
    fun lossInsideGraceWaitsForGraceEnd() {
        val base = delayOf(evaluate(entry = now - 1))
        assertTrue(base > 0)
        // Grace ends at the latest of the three times, now+1_000. That is 1_000 ms after a grace
        // that has already ended, hence base+1_000.
        assertEquals(base + 1_000L, delayOf(evaluate(entry = now + 400, dialog = now + 1_000, ime = now + 200)))
        assertTrue(delayOf(evaluate(imeVisible = true)) > base)
    }

    @Test
    fun scheduledLossConfirmedOnlyOutsideGraceWithoutFocus() {
        // An entry time equal to now still allows confirmation; only a time after now counts as
        // inside grace.
        assertTrue(confirm(entry = now, dialog = now - 5, ime = 0L))
        assertFalse(confirm(focus = true))
        assertFalse(confirm(inExam = false))
        assertFalse(confirm(entry = now + 1))
        assertFalse(confirm(dialog = now + 1))
        assertFalse(confirm(ime = now + 1))
    }
}
