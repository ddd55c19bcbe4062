/*
 * Builds MainActivity with native graphics on a fixed 411×891 dp xxhdpi screen and steps the
 * looper frame by frame. It then finds the Compose root in the view tree and walks its semantics
 * to print visible texts with their positions. Last, it copies the window's pixels into a bitmap
 * and saves it as a PNG.
 */
package com.valvolia.mediadownloader

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: runs MainActivity under Robolectric, lets the start-up delays pass,
 * prints the texts on screen and writes target/start-screenshot.png. A runner, not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartRunner {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Frame by frame, so the launch overlay's animation runs to its end.
        repeat(220) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val root = findComposeRoot(activity.window.decorView) ?: error("no Compose root")
        println("---- on screen ----")
        // The unmerged tree is used, so each node's own text is printed rather than being folded
        // into its parent's.
        val screen = root.semanticsOwner.unmergedRootSemanticsNode
        printTexts(screen, screen.size.width.toFloat(), screen.size.height.toFloat())
        val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = false
        // The callback is posted to the main looper's handler, so copied only changes during the
        // idle below; check then fails unless the copy reported SUCCESS.
        PixelCopy.request(activity.window, bitmap, { copied = it == PixelCopy.SUCCESS }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(copied) { "screenshot failed" }
        // A relative path, so it resolves against the working directory of the test run.
        val file = File("target/start-screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Depth-first search of the view tree that returns the first ViewRootForTest it meets, or null
     * if there is none.
     */
    private fun findComposeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { index -> findComposeRoot(view.getChildAt(index))?.let { return it } }
        return null
    }

    /** Prints the texts of the nodes that lie on screen (the tabs beside it are moved off). */
    private fun printTexts(node: SemanticsNode, width: Float, height: Float) {
        // Gathers the node's Text entries, its EditableText and its ContentDescription into one
        // list.
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val bounds = node.boundsInRoot
        // Prints only when the bounds overlap the screen rectangle from 0 to width and 0 to
        // height. The recursion below sits outside this check, so children of an off-screen node
        // are still visited.
        if (bounds.right > 0f && bounds.left < width && bounds.bottom > 0f && bounds.top < height) {
            texts.filter { it.isNotBlank() }.forEach { println("[${bounds.left.toInt()},${bounds.top.toInt()}] $it") }
        }
        node.children.forEach { printTexts(it, width, height) }
    }
}
