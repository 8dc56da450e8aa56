package com.veldalin

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldalin.api.VeldaLinApi
import com.veldalin.data.DataStoreManager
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
        XrayCore.stop()
    }

    @After
    fun stopServer() {
        Host.reset()
        scenario?.close()
        server.stop()
    }

    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitText(text: String, timeoutMs: Long = 8_000) = rule.waitUntil(timeoutMs) { shown(text) }

    fun click(text: String) {
        waitText(text)
        val node = rule.onNodeWithText(text)
        runCatching { node.performScrollTo() } // screens without a scroll parent refuse it
        node.performClick()
    }

    fun clickDescription(description: String) {
        rule.waitUntil(8_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
    }

    /** Moves the main looper's and Compose's clocks, for the app's delay()-based polls. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
        rule.waitForIdle()
    }

    /** Waits until cond holds, moving the looper clock a step at a time (each poll waits on IO). */
    fun advanceUntil(stepMs: Long, timeoutMs: Long = 60_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            advance(stepMs)
            Thread.sleep(5)
        }
    }

    fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun type(index: Int, text: String) {
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    /** The host's part: answer the VPN permission request as a user who allows it, run the services. */
    fun hostStep() {
        scenario!!.onActivity { Host.allowPermissionRequests(it) }
        rule.waitForIdle()
        Host.runStartedServices()
        advance(400)
    }

    /** The url of the next activity the app started with ACTION_VIEW. */
    fun openedUrl(): String {
        val intent = shadowOf(app).nextStartedActivity
        check(intent?.action == Intent.ACTION_VIEW) { "no ACTION_VIEW started: $intent" }
        return intent.dataString!!
    }

    fun register(name: String, password: String = "secret1"): String =
        runBlocking { VeldaLinApi.register(name, password).getOrThrow().siteId!! }

    /** An account that is already signed in on this device, as after an earlier login. */
    fun signedIn(name: String, tgId: Long? = null): String {
        val siteId = register(name)
        tgId?.let { server.linkTelegram(siteId, it) }
        runBlocking { DataStoreManager(app).saveUser(siteId, name, tgId) }
        return siteId
    }

    fun topUp(siteId: String, amount: Int) = runBlocking {
        server.markPaid(VeldaLinApi.createBalancePayment(siteId, amount).getOrThrow().label!!)
    }

    /** Buys a month of the unlimited plan from the balance, outside the app's screens. */
    fun subscribe(siteId: String) {
        topUp(siteId, 299)
        runBlocking { check(VeldaLinApi.subscribeWithBalance(siteId, 0, 299, 1).getOrThrow().success) }
    }

    companion object {
        const val ADMIN_TG_ID = 1427882908L
    }
}
