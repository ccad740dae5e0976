package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.data.AuditDatabase
import com.example.data.ExamConfigRepository
import com.example.data.PersistentExitLogStore
import com.example.security.PemPublicKeyCodec
import com.example.ui.AppDestination
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command: mvn -B -ntp test -Dtest=StartApp [-Dseb.file=…] [-Dseb.key=…] (see README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        System.getProperty("seb.key")?.takeIf { it.isNotBlank() }?.let { path ->
            val spki = checkNotNull(PemPublicKeyCodec.decode(File(path).readText())) { "not a PEM public key: $path" }
            val db = AuditDatabase.getInstance(app)
            runBlocking {
                ExamConfigRepository(app, db.securityEventDao(), db.violationReportDao(), db.sebUsageDao(), PersistentExitLogStore(app))
                    .updateActiveRsaPublicKeySpki(spki)
            }
        }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("seb.file")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        advanceUntil(30_000) { activity.viewModel.destination.value == AppDestination.StudentGate }
        val end = System.currentTimeMillis() + 4_000
        advanceUntil(10_000) { System.currentTimeMillis() > end }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        fun screenTexts() = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        advanceUntil(10_000) { screenTexts().isNotEmpty() }
        println("=== Screen texts ===")
        screenTexts().forEach(::println)

        val png = File(System.getProperty("basedir", "."), "target/screenshot.png")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${png.absolutePath} ===")
    }
}
