package com.veldalin

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldalin.api.VeldaLinApi
import com.veldalin.data.dataStore
import com.veldalin.host.Host
import com.veldalin.stubs.StubServer
import com.veldalin.xray.XrayCore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Each test gets a fresh server stand-in, an empty store, and starts MainActivity itself. */
abstract class AppTestBase {
    @get:Rule val rule = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        server = StubServer(adminTgId = ADMIN_TG_ID).start()
        System.setProperty("veldalin.api.url", server.baseUrl)
        runBlocking { app.dataStore.edit { it.clear() } }
        Host.reset()
        XrayCore.stop()
    }

    @After
    fun stopServer() {
        scenario?.close()
        server.stop()
    }

    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitText(text: String, timeoutMs: Long = 8_000) = rule.waitUntil(timeoutMs) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitText(text)
        rule.onNodeWithText(text).performClick()
    }

    /** Moves the main looper's clock, for the app's delay()-based polls. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    fun register(name: String, password: String = "secret1"): String =
        runBlocking { VeldaLinApi.register(name, password).getOrThrow().siteId!! }

    companion object {
        const val ADMIN_TG_ID = 1427882908L
    }
}
