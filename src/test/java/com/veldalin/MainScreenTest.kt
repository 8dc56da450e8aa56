/*
 * Drives MainActivity through the Compose test rule against the stub server and asserts on the
 * texts shown on screen. The tests cover the account's subscription state, choosing and saving a
 * protocol, connecting and disconnecting, and the errors for a denied consent or a refused key.
 * Services the app starts are queued in Robolectric and run only when the test steps the host.
 * Some tests replace the shared server with one built on different locations, then point the
 * "veldalin.api.url" property at it before signing in.
 */
package com.veldalin

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.veldalin.api.UserData
import com.veldalin.api.VeldaLinApi
import com.veldalin.data.DataStoreManager
import com.veldalin.stubs.StubServer
import com.veldalin.vpn.AppVpnStateStore
import com.veldalin.vpn.XrayVpnService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestBase() {

    /**
     * Peeks without removing the intent, so the queued start can still be run by the host
     * afterwards.
     */
    private fun nextStartKey(): String? = shadowOf(app).peekNextStartedService()?.getStringExtra("vpn_key")

    @Test
    fun mainScreenFollowsTheAccountUntilItTurnsActive() {
        val siteId = signedIn("erin")
        launch()
        waitText("Подписка не активна")
        waitText("Купить подписку")
        subscribe(siteId)
        advanceUntil(5_000) { shown("Безлимитный доступ включён.") }
        waitText("Нидерланды")
        // The cancel happens on the server only; the screen learns of it after the refresh button
        // is pressed.
        runBlocking { VeldaLinApi.cancelSubscription(siteId) }
        rule.onNodeWithContentDescription("Обновить").performClick()
        waitText("Подписка не активна")
    }

    @Test
    fun choosingAProtocolSavesItAndConnectsWithIt() {
        subscribe(signedIn("frank"))
        launch()
        click("Нидерланды")
        waitText("Германия")
        click("Германия")
        // Saving is asynchronous, so the test polls the store until a protocol appears rather than
        // reading it once.
        rule.waitUntil(5_000) { runBlocking { DataStoreManager(app).selectedProtocolFlow().first() } != null }
        val saved = runBlocking { DataStoreManager(app).selectedProtocolFlow().first() }!!
        assertTrue(saved, saved.endsWith("#%D0%93%D0%B5%D1%80%D0%BC%D0%B0%D0%BD%D0%B8%D1%8F"))
        // The same key must also reach AppVpnStateStore, where TileTest sets the key the tile
        // connects with.
        assertEquals(saved, AppVpnStateStore.getSelectedProtocolKey(app))

        click("Подключиться")
        // Answers the VPN consent request with RESULT_OK; the queued start must then carry the
        // saved key.
        scenario!!.onActivity { com.veldalin.host.Host.allowPermissionRequests(it) }
        rule.waitForIdle()
        assertEquals(saved, nextStartKey())
        hostStep()
        waitText("Подключено")
        assertTrue(XrayVpnService.isRunning())

        // Switching while connected reconnects with the new key.
        click("Германия")
        click("Нидерланды")
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        rule.waitForIdle()
        // Drains every queued service intent and expects exactly a stop followed by a start.
        // Draining removes them from Robolectric's queue, which is why they are started again
        // before the host step.
        val sent = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(listOf(XrayVpnService.ACTION_STOP, XrayVpnService.ACTION_START), sent.map { it.action })
        assertTrue(sent[1].getStringExtra("vpn_key")!!.endsWith("#%D0%9D%D0%B8%D0%B4%D0%B5%D1%80%D0%BB%D0%B0%D0%BD%D0%B4%D1%8B"))
        sent.forEach { app.startService(it) } // handed back for the host to run
        hostStep()
        waitText("Подключено")
        assertTrue(XrayVpnService.isRunning())
    }

    @Test
    fun connectThenDisconnect() {
        subscribe(signedIn("gina"))
        launch()
        click("Подключиться")
        hostStep()
        waitText("Подключено")
        assertTrue(XrayVpnService.isRunning())
        assertTrue(AppVpnStateStore.isActive(app))
        click("Отключиться")
        hostStep()
        waitText("Отключено")
        assertFalse(XrayVpnService.isRunning())
        assertFalse(AppVpnStateStore.isActive(app))
    }

    @Test
    fun aDeniedPermissionOrAKeyTheCoreRefusesShowsTheError() {
        // The replacement server's only location has an empty address, so the subscription gives a
        // vless key with no host or port.
        server.stop()
        server = StubServer(ADMIN_TG_ID, locations = listOf("Сломанный" to "")).start()
        // The app reads the API base from this property, so it must follow the new server's port.
        System.setProperty("veldalin.api.url", server.baseUrl)
        subscribe(signedIn("hank"))
        launch()
        click("Подключиться")
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            // Cancelling the consent activity's result stands for the user denying VPN permission.
            shadow.receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        }
        waitText("Разрешение на VPN не выдано.")

        click("Подключиться")
        hostStep()
        // The refusal arrives asynchronously, so time is advanced before the error text is
        // expected.
        advance(5_000)
        waitText("Неверный ключ")
        assertFalse(XrayVpnService.isRunning())
    }

    @Test
    fun activeAccountWithoutKeysKeepsTheKnownKeysAndReloads() {
        server.stop()
        // With no locations, an active account's subscription decodes to an empty key list.
        server = StubServer(ADMIN_TG_ID, locations = emptyList()).start()
        System.setProperty("veldalin.api.url", server.baseUrl)
        val siteId = signedIn("ivy")
        subscribe(siteId)
        val known = "vless://id@known.veldalin.test:443#Known"
        runBlocking {
            // Seeds the cache with a key the server will not return, to show that an empty answer
            // does not overwrite known keys.
            DataStoreManager(app).saveUserData(
                UserData(true, "-", listOf(known), 0, 0.0, 0.0, true, "ivy", siteId, null, null)
            )
        }
        launch()
        waitText("Подписка активна")
        advance(3_000)
        scenario!!.onActivity { assertEquals(listOf(known), it.mainViewModel.userData.value!!.accessKeys) }
        waitText("Known")
    }
}
