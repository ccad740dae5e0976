/*
 * Launches the app under Robolectric without asserting anything. It can first trust a public key
 * read from a PEM file and open a .seb file, both given as system properties. It then waits for
 * the student gate, prints every text from every window's Compose semantics tree and writes a PNG
 * of all shown windows under target. Native graphics mode makes drawing produce real pixels, and
 * the qualifiers fix a phone-sized screen.
 */
package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.example.data.AuditDatabase
import com.example.data.ExamConfigRepository
import com.example.data.PersistentExitLogStore
import com.example.security.PemPublicKeyCodec
import com.example.ui.AppDestination
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: mvn -B -ntp test -Dtest=StartApp [-Dseb.file=…] [-Dseb.key=…] (see README).
 * It reads the Compose views of every window directly instead of through a compose test rule: under
 * Robolectric a dialog with a text field on a screen larger than the default never lets Compose's
 * idling settle, so the rule's waiting would time out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Blank properties count as absent. A file that does not decode as a PEM public key fails
        // through checkNotNull with the path in the message. The key is stored before the activity
        // is built.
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
            // absoluteFile turns a relative command-line path into a complete file URI.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waits for the gate with a limit of 30_000. It then waits about 4 s more of wall-clock
        // time, measured with currentTimeMillis, before reading the screen.
        advanceUntil(30_000) { activity.viewModel.destination.value == AppDestination.StudentGate }
        val end = System.currentTimeMillis() + 4_000
        advanceUntil(10_000) { System.currentTimeMillis() > end }
        // Depth-first: a node's own Text values come before its children's, so the output follows
        // tree order, and nodes without Text add nothing.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        // Walks the whole view tree and keeps every view that is a Compose root, nested ones
        // included.
        fun composeRoots(view: View): List<ViewRootForTest> =
            listOfNotNull(view as? ViewRootForTest) + (view as? ViewGroup)?.children.orEmpty().flatMap(::composeRoots)
        // windowViews holds the root view of each window, so dialogs in their own windows are read
        // as well as the activity.
        val windows = WindowManagerGlobal.getInstance().windowViews
        fun screenTexts() = windows.flatMap(::composeRoots).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
        advanceUntil(10_000) { screenTexts().isNotEmpty() }
        println("=== Screen texts ===")
        screenTexts().forEach(::println)

        val png = File(System.getProperty("basedir", "."), "target/screenshot.png")
        // Windows in their order on screen; a dialog is centred and dims what lies below it.
        val screen = activity.window.decorView
        // The bitmap takes the activity decor view's size; other windows are drawn centred inside
        // it.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.filter { it.isShown }.forEach { view ->
            val params = view.layoutParams as? WindowManager.LayoutParams
            // A dim-behind window darkens everything drawn before it. For example, a dimAmount of
            // 0.6 gives black at alpha 153.
            if (view !== screen && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // save and restore keep one window's centring translation from carrying over to the
            // next.
            canvas.save()
            if (view !== screen) canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${png.absolutePath} ===")
    }
}
