/*
 * Runs Robolectric UI tests over the profile menu and the screens it opens. The tests build state
 * through AppTestBase helpers and the test server: signedIn, subscribe, topUp and support replies.
 * They drive the UI by visible text. They check results outside the UI as well: through the API,
 * the clipboard, DataStore, the Vibrator shadow and toasts. Each test starts from an empty store
 * and a fresh server, so the order of the tests does not matter.
 */
package com.veldalin

import android.content.ClipboardManager
import android.os.Vibrator
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.veldalin.api.VeldaLinApi
import com.veldalin.data.DataStoreManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestBase() {

    /**
     * The !! makes the test fail outright if nothing was copied.
     */
    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    private fun back() {
        // Back goes through the dispatcher so the app's own back handlers run, and then the
        // compose rule settles.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * The menu is reached through the "Меню" content description, not through visible text.
     */
    private fun openProfile() {
        launch()
        clickDescription("Меню")
        waitText("Профиль")
    }

    @Test
    fun profileShowsTheAccountAndEveryRowOpensItsScreen() {
        // Balance trace: subscribe tops up 299 and spends 299, leaving 0, and topUp then adds 120,
        // so the card shows "120 ₽".
        val siteId = signedIn("sara")
        subscribe(siteId)
        topUp(siteId, 120)
        openProfile()
        waitText("ID: $siteId")
        waitText("120 ₽")
        // Tapping the username copies the site id, not the name.
        click("sara")
        assertEquals(siteId, clipboardText())
        // The account has no Telegram id linked, so the admin row stays hidden.
        assertFalse(shown("Админка"))
        // Each pair is a row label and a text that only the target screen shows; after back, the
        // profile title must return before the next row is tried.
        for ((row, screen) in listOf("Подключить другие устройства" to "Шаг 1", "Поддержка" to "Сообщение в поддержку", "Настройки" to "Вибрация при нажатии")) {
            click(row)
            waitText(screen)
            back()
            waitText("Профиль")
        }
        click("Отменить подписку")
        // The row vanishes once userData is no longer active; the API call then confirms the
        // server agrees.
        rule.waitUntil(5_000) { !shown("Отменить подписку") }
        assertFalse(runBlocking { VeldaLinApi.getUser(siteId).getOrThrow() }.active)
    }

    @Test
    fun connectGuideLinksTheAppsAndCopiesAKey() {
        val siteId = signedIn("tom")
        subscribe(siteId)
        openProfile()
        click("Подключить другие устройства")
        click("Google Play")
        assertTrue(openedUrl().startsWith("https://play.google.com/"))
        val key = runBlocking { VeldaLinApi.getUser(siteId).getOrThrow() }.accessKeys.first()
        // The key is shown cut to its first 55 characters plus "...", and that label is what gets
        // tapped.
        click(key.take(55) + "...")
        waitText("Ключ скопирован!")
        assertEquals(key, clipboardText())
    }

    @Test
    fun supportChatSendsPollsAndCountsUnread() {
        val siteId = signedIn("uma")
        // The reply is added before the profile opens, so the unread fetch returns 1 and the row
        // reads "Новых сообщений: 1".
        server.addSupportReply(siteId, "Добро пожаловать")
        openProfile()
        waitText("Новых сообщений: 1")
        click("Поддержка")
        waitText("Добро пожаловать")
        type(0, "Не работает VPN")
        clickDescription("Отправить")
        waitText("Не работает VPN")
        server.addSupportReply(siteId, "Проверяем")
        // Moves the clocks 8 s, then in 1 s steps, until the chat's delay-based poll picks up the
        // second reply.
        advance(8_000)
        advanceUntil(1_000) { shown("Проверяем") }

        server.stop() // a send that fails gives the text back to the field
        type(0, "Алло")
        clickDescription("Отправить")
        waitText("Алло")
    }

    @Test
    fun settingsToggleVibrationAddTheTileAndLogOut() {
        signedIn("vera")
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        openProfile()
        // With an empty store, vibration is on, so tapping the menu already vibrated.
        assertTrue(vibrator.isVibrating)
        click("Настройки")
        click("Включено")
        waitText("Выключено")
        // Waits for the setting to be stored, not just shown.
        rule.waitUntil(5_000) { runBlocking { DataStoreManager(app).vibrationFlow().first() } == false }
        // Every text contains "", so this matcher keeps only clickable nodes that carry no text at
        // all.
        rule.onNode(hasClickAction() and !hasText("", substring = true)).performClick() // the back arrow
        waitText("Профиль")
        advance(100)
        click("Поддержка")
        waitText("Сообщение в поддержку")
        // With vibration switched off, opening support no longer vibrates.
        assertFalse(vibrator.isVibrating)
        back()

        click("Настройки")
        click("Добавить плитку VeldaLin")
        rule.waitForIdle()
        assertEquals("Плитка VeldaLin добавлена", ShadowToast.getTextOfLatestToast())

        click("Выйти из аккаунта")
        waitText("Вы уверены")
        rule.onNodeWithText("Выйти").performClick()
        waitText("Войти через Telegram")
        // Signing out clears the saved site id.
        assertEquals(null, runBlocking { DataStoreManager(app).getSiteId() })
        back()
        // Back on the login screen finishes the activity.
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun adminCreatesCodesThatAnotherAccountCanUse() {
        // Linking ADMIN_TG_ID, the id the server was built with, makes isAdmin() true.
        signedIn("root", tgId = ADMIN_TG_ID)
        openProfile()
        click("Админка")
        waitText("Создать код подписки")
        // The first tap, with an empty name, only asks for a name.
        click("🎫 Создать код")
        waitText("Введите название")
        type(0, "MONTH30")
        click("🎫 Создать код")
        waitText("✅ Код: MONTH30")
        type(0, "HOURS50")
        // The third text field takes the amount and "Часов" picks hours as the unit.
        type(2, "50")
        click("Часов")
        click("🎫 Создать код")
        waitText("✅ Код: HOURS50")
        type(0, "MONTH30")
        click("🎫 Создать код")
        // Reusing a name that already exists is rejected.
        waitText("❌ Такой код уже существует")

        val other = register("guest")
        val date = runBlocking { VeldaLinApi.activateCode(other, "HOURS50").getOrThrow() }
        assertTrue(date.success)
        val expected = java.time.LocalDateTime.now().plusHours(50)
        // The server's date has a space between date and time; swapping in 'T' makes it ISO text
        // that LocalDateTime.parse accepts.
        val expires = java.time.LocalDateTime.parse(date.date!!.replace(' ', 'T'))
        // Expiry must fall within 2 minutes of now plus 50 hours.
        assertTrue("$expires", java.time.Duration.between(expires, expected).abs().toMinutes() <= 2)
        // The month code made first can still be activated by a second new account.
        assertTrue(runBlocking { VeldaLinApi.activateCode(register("guest2"), "MONTH30").getOrThrow() }.success)
    }
}
