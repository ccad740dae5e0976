/*
 * Exercises the student gate screen: its readiness checks, the buttons that open system settings,
 * the server reachability line and the student log. Helpers scroll a tagged node into view before
 * clicking it. startedAction then reads back the intent that the click started from Robolectric's
 * shadow activity, so a settings button is tested by the action it launches. Network, display and
 * multi-window changes are injected after the gate is shown. The test then waits for the on-screen
 * text to follow each change.
 */
package com.example

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.data.AuditDatabase
import com.example.data.SecurityEventEntity
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class GateChecksTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick().also { rule.waitForIdle() }
    /**
     * nextStartedActivity returns and removes the oldest unread started intent, so each call sees
     * only what its own click launched. It is null if the click started nothing.
     */
    private fun startedAction(tag: String): String? = click(tag).let { shadowOf(rule.activity).nextStartedActivity?.action }

    @Test
    fun gateShowsChecksOpensSettingsAndFollowsNetworkChanges() {
        fixture.waitForGate(rule)
        assertTrue(rule.hasTextNode("Izin Lokasi"))
        val integrity = rule.activity.viewModel.deviceIntegrity.value
        // The expected text depends on the view model's current integrity value: its virtualReason
        // when one is set, otherwise the physical-device line.
        assertTrue(rule.hasTextNode(integrity.virtualReason ?: "Perangkat fisik, tanpa mirroring layar.", substring = true))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startedAction("gate_dnd_settings"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedAction("gate_overlay_settings"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedAction("gate_wifi_settings"))

        fixture.connectWifi("LAB-UJIAN")
        advanceUntil { rule.hasTextNode("Wi-Fi: LAB-UJIAN", substring = true) }
        assertFalse(rule.hasTextNode("Izin Lokasi"))
        // Registering an extra display through ShadowDisplayManager is the condition the gate is
        // expected to report as projection or mirroring.
        ShadowDisplayManager.addDisplay("w640dp-h480dp", "Cast")
        advanceUntil { rule.hasTextNode("Proyeksi / Mirroring layar aktif", substring = true) }
        // The multi-window callback is invoked by hand with the current configuration, and the
        // gate must then show a Split-Screen row.
        rule.activity.onMultiWindowModeChanged(true, rule.activity.resources.configuration)
        advanceUntil { rule.hasTextNode("Split-Screen") }
    }

    @Test
    fun serverCheckShowsLatencyThenCheckingThenUnreachable() {
        fixture.importAndPing(rule)
        // Matches the reachable label followed by an opening parenthesis, where the latency named
        // in the test follows.
        assertTrue(rule.hasTextNode(rule.activity.getString(R.string.gate_server_ok) + " (", substring = true))
        // The socket binds a free loopback port with backlog 1 and never accepts, so connections
        // to it get no reply, and the gate should stay in its checking state meanwhile. After use
        // closes it, connections to the port are refused and the unreachable message is expected.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            fixture.pickFile(rule, fixture.sebFile(fixture.settings("startURL" to "http://127.0.0.1:${silent.localPort}/exam")))
            advanceUntil { rule.hasTextNode("Memeriksa server ujian...") }
        }
        advanceUntil { rule.hasTextNode("Jaringan tidak pada jalur ujian, aktifitas kami catat pada log") }
    }

    @Test
    fun studentLogListsEventsNewestFirstAndSaysWhenNoExitIsRecorded() {
        fixture.waitForGate(rule)
        runBlocking {
            // Events are written straight through the DAO with the newer one inserted first. The
            // screen order must therefore come from timestamps, 2_000 before 1_000, and not from
            // insertion order.
            val dao = AuditDatabase.getInstance(rule.activity).securityEventDao()
            dao.insertEvent(SecurityEventEntity(eventType = "NEW_EVENT", severity = "CRITICAL", message = "baru", timestampMillis = 2_000))
            dao.insertEvent(SecurityEventEntity(eventType = "OLD_EVENT", severity = "INFO", message = "lama", timestampMillis = 1_000))
        }
        click("gate_student_log")
        advanceUntil { rule.hasTextNode("OLD_EVENT", substring = true) }
        // With the unmerged tree each Text node is matched on its own. The "type · severity"
        // heading lines are picked out by the " · " joiner, in semantics tree order.
        val heads = rule.onAllNodes(hasText("_EVENT · ", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("NEW_EVENT · CRITICAL", "OLD_EVENT · INFO"), heads)
        // After the reset rule no exit has been recorded, so the gate_no_exit_log text is
        // expected.
        assertTrue(rule.hasTextNode(rule.activity.getString(R.string.gate_no_exit_log)))
    }
}
