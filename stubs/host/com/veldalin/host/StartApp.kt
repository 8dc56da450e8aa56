// The start command's program, not a test: runs MainActivity under Robolectric (the app's host
// here) against the server stand-in, does the host's part for a few seconds, then writes a
// screenshot under target/start/ and prints its path and the texts on screen. No scripted taps.
package com.veldalin.host

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.veldalin.MainActivity
import com.veldalin.stubs.StubServer
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer(adminTgId = 1427882908L).start()
        System.setProperty("veldalin.api.url", server.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(30) {
                Host.runStartedServices()
                scenario.onActivity { Host.allowPermissionRequests(it) }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                rule.waitForIdle()
                Thread.sleep(50)
            }
            val file = File("target/start/screen.png").absoluteFile.apply { parentFile.mkdirs() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                shadowOf(Looper.getMainLooper()).idle()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("Screenshot: ${file.path}")
            println("On screen:")
            texts.forEach { println("  $it") }
        }
        server.stop()
    }
}
