package com.example

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.data.AuditDatabase
import com.example.data.examConfigDataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps static state between tests: the DataStore delegate, the Room singleton and the
 * exit log's shared preferences. This rule clears them before the activity starts (order it first).
 */
class ResetAppStateRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { app.examConfigDataStore.edit { it.clear() } }
        AuditDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
            (field.get(null) as AuditDatabase?)?.close()
            field.set(null, null)
        }
        app.deleteDatabase("examshield_audit.db")
        // The view model factory is static and would keep the first test's Application.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Lets the main looper's clock run (the splash delay, the poller) until [condition] holds. */
fun advanceUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun SemanticsNodeInteractionsProvider.hasTextNode(text: String, substring: Boolean = false): Boolean =
    onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
