/*
 * Tests branding sync from the report server through the real activity. In the first test a
 * trusted stub serves branding, the repository stores its version and files, and the gate and a
 * later splash show it. In the second test a manifest from a server whose key is not active is
 * refused and leaves nothing stored. The same manifest is accepted once that key is made active.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.stubs.WebAdminStub
import com.example.ui.AppDestination
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrandingSyncTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Each test gets its own stub server, stopped in tearDown.
     */
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    private val vm get() = rule.activity.viewModel
    private fun config() = runBlocking { vm.repository.configFlow.first() }

    @Test
    fun brandingFromTheReportServerIsVerifiedStoredAndShownOnGateAndNextSplash() {
        // The stub serves version 2, which must come back in the stored config after the sync.
        fixture.stub.setBranding("SMA Negeri 1 Cabang", "Ujian Akhir Semester", 2)
        fixture.importAndPing(rule)
        advanceUntil { rule.hasTextNode("Ujian Akhir Semester") }
        assertTrue(rule.hasTextNode("SMA Negeri 1 Cabang"))
        val stored = config()
        assertEquals(2, stored.brandingVersion)
        // Comparing the manifest hashes with the SHA-256 of the stored files shows that the files
        // hold exactly the bytes the stub served.
        val manifest = JSONObject(fixture.stub.manifestJson(""))
        assertEquals(manifest.getString("logo_sha256"), WebAdminStub.sha256Hex(File(stored.brandingLogoPath!!).readBytes()))
        assertEquals(manifest.getString("splash_sha256"), WebAdminStub.sha256Hex(File(stored.brandingSplashPath!!).readBytes()))

        // Next start: a fresh view model shows the stored splash while the clock stands still.
        rule.activity.viewModelStore.clear()
        // Clearing the view model store first makes recreate build a new view model instead of
        // reusing the one that already ran the sync.
        rule.activityRule.scenario.recreate()
        val end = System.currentTimeMillis() + 10_000
        // Uses idle() rather than advanceUntil, so only tasks already due run and the looper clock
        // never moves; the splash delay cannot elapse, and the destination must still be Loading
        // when the stored splash appears.
        while (rule.onAllNodes(hasContentDescription("Splash Screen Sekolah"), true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "stored splash not shown" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(AppDestination.Loading, vm.destination.value)
        assertTrue(rule.hasTextNode("Ujian Akhir Semester"))
    }

    @Test
    fun manifestSignedByAnotherKeyIsRefusedUntilThatKeyIsActive() {
        // A second stub whose key is not the one importAndPing trusts.
        val other = WebAdminStub().start(0)
        try {
            other.setBranding("Sekolah Lain", "Footer Lain", 3)
            // The .seb points brandingApiUrl at the other stub, so branding comes from a server
            // whose key is not active.
            fixture.importAndPing(rule, fixture.sebFile(fixture.settings("brandingApiUrl" to other.brandingUrl())))
            // The sync reports failure, and version, logo path and logo file all stay unset.
            assertFalse(runBlocking { vm.repository.syncBrandingFromServer() })
            val refused = config()
            assertEquals(0, refused.brandingVersion)
            assertNull(refused.brandingLogoPath)
            assertFalse(File(rule.activity.filesDir, "branding/logo.img").exists())
            // The gate still shows the institution name from the .seb settings, not the other
            // stub's branding.
            assertTrue(rule.hasTextNode("SMA Negeri Contoh"))
            assertFalse(rule.hasTextNode("Footer Lain"))

            // Making the other stub's key active is enough for the background sync to accept its
            // manifest and store version 3.
            runBlocking { vm.repository.updateActiveRsaPublicKeySpki(other.publicKeySpkiBase64()) }
            vm.syncBrandingInBackground()
            advanceUntil { rule.hasTextNode("Footer Lain") }
            assertEquals(3, config().brandingVersion)
        } finally {
            other.stop()
        }
    }
}
