package com.calsaro.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start for a person, not a test (surefire leaves it out; README has the command): the
 * stand-in backend, then MainActivity against it; prints the texts of the first screen and, with
 * native graphics (x86_64 only), saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        rule.waitForText("Установить обновление")
        val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        val texts = rule.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Sample Shop against ${backend.baseUrl()}, first screen:\n" + texts.joinToString("\n"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshot() {
        start()
        val view = WindowManagerGlobal.getInstance().windowViews.last()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }
}
