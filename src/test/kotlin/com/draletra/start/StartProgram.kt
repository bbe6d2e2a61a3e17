/*
 * Launches MainActivity against the stub server and waits up to 15 s for any text to appear. It
 * then prints every Text and EditableText value found in the unmerged semantics tree. When the
 * native graphics mode is on, it also draws the window's decor view into a PNG file.
 */
package com.draletra.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.draletra.MainActivity
import com.draletra.stubs.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The program's start (README): MainActivity under Robolectric against the replacement server.
 * Prints the texts of the first screen; with -Drobolectric.graphicsMode=NATIVE (linux x86_64)
 * also writes target/start-screen.png. Not part of the test suite (surefire excludes it).
 */
@RunWith(AndroidJUnit4::class)
class StartProgram {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        println("[start] replacement server at " + StubServer.start())
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val shown = { texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()) }
            // The first frame may carry no text yet, so the test polls until something is shown.
            rule.waitUntil(15_000) { shown().isNotEmpty() }
            println("[start] first screen:")
            shown().forEach { println("  $it") }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") sc.onActivity { a ->
                val v = a.window.decorView
                // The bitmap matches the decor view's measured size, so the whole window is
                // captured.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                val f = File("target/start-screen.png")
                // PNG is lossless, so the quality value of 100 has no effect.
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[start] screenshot: ${f.absolutePath}")
            }
        }
    }

    /**
     * Walks the tree depth-first, listing a node's own texts and edit value before its children's.
     * Reading the unmerged tree keeps nested texts from being folded into their parents.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            n.children.flatMap { texts(it) }
}
