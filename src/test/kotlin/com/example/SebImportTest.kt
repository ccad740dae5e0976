package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.ui.AppDestination
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SebImportTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    @Test
    fun signedSebFromThePickerIsAppliedAndItsServerPinged() {
        fixture.importAndPing(rule)
        val config = runBlocking { rule.activity.viewModel.repository.configFlow.first() }
        assertTrue(config.sebImported)
        assertEquals(fixture.stub.examUrl(), config.examUrl)
        assertTrue(rule.hasTextNode("Ujian Matematika", substring = true))
        fixture.startExam(rule)
        assertEquals(AppDestination.ExamSession, rule.activity.viewModel.destination.value)
    }
}
