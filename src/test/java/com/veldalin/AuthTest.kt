/*
 * Runs Robolectric UI tests over the sign-in flows: a fresh install, a saved login, registration
 * with its local and server checks, password login, and the Telegram bot flow. The Telegram tests
 * take the login token from the bot link the app opens. They confirm it through the test server,
 * then move the looper and Compose clocks until the app's polling reaches a final screen. Final
 * states are checked through visible text and through authViewModel on the activity.
 */
package com.veldalin

import com.veldalin.viewmodel.LoginState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest : AppTestBase() {

    @Test
    fun newInstallShowsLoginAndSavedLoginRestoresMain() {
        // With an empty store the app opens on login; after signedIn saves a user, a new launch
        // goes straight to main.
        launch()
        waitText("Войти через Telegram")
        signedIn("alice")
        launch()
        // The account has no subscription, so main shows it as inactive.
        waitText("Подписка не активна")
    }

    @Test
    fun registerLandsOnMainAndIsRemembered() {
        launch()
        click("Регистрация")
        type(0, "new_user")
        type(1, "secret1")
        type(2, "secret1")
        click("Зарегистрироваться")
        waitText("Подписка не активна")
        // The relaunch shows the registration was saved on the device.
        launch()
        waitText("Подписка не активна")
    }

    @Test
    fun registerChecksNamePasswordAndServerErrors() {
        register("taken")
        launch()
        click("Регистрация")
        // Fills name, password and repeat in field order, submits, and waits for the expected
        // message.
        fun attempt(name: String, password: String, repeat: String, message: String) {
            type(0, name); type(1, password); type(2, repeat)
            click("Зарегистрироваться")
            waitText(message)
        }
        attempt("ab", "secret1", "secret1", "Имя минимум 3 символа.")
        attempt("ab c", "secret1", "secret1", "Используйте буквы, цифры и _.")
        // A 31-character name gets the same message as a name with a bad character.
        attempt("a".repeat(31), "secret1", "secret1", "Используйте буквы, цифры и _.")
        attempt("bob", "12345", "12345", "Пароль минимум 6 символов.")
        attempt("bob", "secret1", "secret2", "Пароли не совпадают.")
        // Only this case reaches the server, which rejects the name already registered above.
        attempt("taken", "secret1", "secret1", "Имя пользователя уже занято")
    }

    @Test
    fun passwordLoginShowsErrorsThenOpensMain() {
        register("carol", "password1")
        launch()
        click("Войти")
        // The second tap submits the still-empty form.
        click("Войти")
        waitText("Введите имя пользователя и пароль.")
        type(0, "carol")
        type(1, "wrong-pass")
        click("Войти")
        waitText("Неверное имя пользователя или пароль")
        type(1, "password1")
        click("Войти")
        waitText("Подписка не активна")
    }

    /**
     * Returns the token that follows "start=login_" in the bot link.
     */
    private fun startTelegram(): String {
        launch()
        click("Войти через Telegram")
        waitText("Ждём подтверждение в Telegram")
        click("Открыть Telegram бот")
        val url = openedUrl()
        assertTrue(url, url.startsWith("https://t.me/"))
        return url.substringAfter("start=login_")
    }

    @Test
    fun telegramLoginWaitsForTheBotThenOpensMain() {
        val siteId = register("dave")
        server.linkTelegram(siteId, 555L)
        val token = startTelegram()
        shadowOf(app).checkActivities(true) // no app on the phone opens the bot's link
        click("Открыть Telegram бот")
        advance(2_000)
        // Two seconds later the app is still waiting, since the token is not confirmed yet.
        assertTrue(shown("Ждём подтверждение в Telegram"))
        // 555 is the Telegram id linked to dave, so this confirmation signs that account in.
        server.confirmToken(token, 555L, "Dave TG")
        advanceUntil(2_000) { shown("Подписка не активна") }
        // The Telegram id reaches the view model.
        scenario!!.onActivity { assertEquals(555L, it.authViewModel.tgId.value) }
    }

    @Test
    fun telegramLoginEndsWithNotRegisteredTimeoutOrCancel() {
        val token = startTelegram()
        // 777 is linked to no account, so the flow ends with "not found" and returns to login.
        server.confirmToken(token, 777L, "Stranger")
        advanceUntil(2_000) { shown("Аккаунт для этого Telegram не найден") }
        assertTrue(shown("Войти через Telegram"))

        startTelegram()
        // Nothing confirms this token, so the clocks are stepped until the app's wait times out;
        // the loop gets 120 s instead of the default 60 s.
        advanceUntil(2_000, timeoutMs = 120_000) { shown("Время ожидания вышло") }

        startTelegram()
        click("Назад")
        waitText("Войти через Telegram")
        // Going back from the waiting screen resets the login state to Idle.
        scenario!!.onActivity { assertEquals(LoginState.Idle, it.authViewModel.loginState.value) }
    }
}
