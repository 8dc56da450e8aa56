/*
 * Runs the purchase flows through the UI against the stub server: card payment, balance payment,
 * the trial, the unlimited month slider, promo codes and balance top-up. Payments stay pending
 * until the test marks their label paid on the server; the app's polling must then notice. A new
 * user is signed in for each flow. Results are checked both on screen and by reading the account
 * straight from the backend.
 */
package com.veldalin

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import com.veldalin.api.UserData
import com.veldalin.api.VeldaLinApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseTest : AppTestBase() {

    /**
     * Reads the account through VeldaLinApi, bypassing the UI, so the assertions see what the
     * server recorded.
     */
    private fun user(siteId: String): UserData = runBlocking { VeldaLinApi.getUser(siteId).getOrThrow() }

    /**
     * Signs in a new user, opens the tariff screen and returns the siteId for server-side checks.
     */
    private fun openBuy(name: String): String {
        val siteId = signedIn(name)
        launch()
        click("Купить подписку")
        waitText("Выберите тариф")
        return siteId
    }

    @Test
    fun payByCardOpensThePaymentPageAndActivatesOncePaid() {
        val siteId = openBuy("kate")
        click("Оплатить картой")
        rule.waitUntil(5_000) { shown("Ожидаем оплату") }
        val url = openedUrl()
        // The URL is the base URL, then "/pay/", then the payment label; the last path segment is
        // the label that markPaid expects.
        assertTrue(url, url.startsWith(server.baseUrl + "/pay/"))
        advance(5_000)
        // Five seconds of polling must not activate anything while the payment is still unpaid.
        assertFalse(shown("Подписка оформлена"))
        server.markPaid(url.substringAfterLast('/'))
        advanceUntil(5_000) { shown("✅ Подписка оформлена!") }
        // The tariff bought by default here is expected to grant 150 GB.
        with(user(siteId)) { assertTrue(active); assertEquals(150.0, trafficTotalGb, 0.0) }
    }

    @Test
    fun balancePaymentNeedsEnoughMoneyAndDebitsThePrice() {
        val siteId = openBuy("mia")
        click("Оплатить с баланса")
        waitText("Недостаточно средств на балансе")
        // The balance starts at 0 and is topped up by 100; the asserted remainder of 15 means the
        // tariff costs 85.
        topUp(siteId, 100)
        click("Оплатить с баланса")
        waitText("✅ Подписка оформлена!")
        with(user(siteId)) { assertTrue(active); assertEquals(15, balance) }
    }

    @Test
    fun trialCardShowsWhileAvailableAndStartsTheTrial() {
        // Registered without signing in the app, so its trial can be used up first. Starting and
        // then cancelling it leaves the status "used".
        val used = register("olga")
        runBlocking { VeldaLinApi.startTrial(used); VeldaLinApi.cancelSubscription(used) }
        runBlocking { com.veldalin.data.DataStoreManager(app).saveUser(used, "olga") }
        launch()
        click("Купить подписку")
        waitText("Выберите тариф")
        advance(500)
        assertFalse(shown("Пробный период"))

        // Closes the first activity so openBuy can launch again for another user.
        scenario!!.close()
        val siteId = openBuy("liam")
        click("Пробный период")
        click("Начать пробный период")
        waitText("Пробный период активирован на 3 дня")
        assertFalse(shown("3 дня бесплатно"))
        assertTrue(user(siteId).active)
    }

    @Test
    fun unlimitedPriceFollowsTheMonthSlider() {
        openBuy("paul")
        click("Безлимит")
        waitText("К оплате: 299 ₽")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        waitText("К оплате: 2691 ₽")
        waitText("12 месяцев")
        waitText("−25%")
    }

    @Test
    fun promoCodesActivateDiscountOrShowTheError() {
        val admin = register("boss")
        // Linking the admin Telegram id makes the admin code request pass the server's access
        // check.
        server.linkTelegram(admin, ADMIN_TG_ID)
        runBlocking { check(VeldaLinApi.adminCreateCode(admin, "WELCOME", 1, 30, "d", 0).getOrThrow().success) }
        // SALE is a discount code, so activating it returns to the buy screen instead of turning
        // the subscription on.
        server.addDiscountCode("SALE", 5, mapOf("gb150" to 10))
        val siteId = signedIn("nick")
        launch()
        click("Активировать промокод")
        waitText("Активируйте код")
        // The activate button stays disabled while the field is empty.
        rule.onNodeWithText("Активировать").assertIsNotEnabled()
        type(0, "nope")
        click("Активировать")
        waitText("Не найден такой промокод")
        type(0, "SALE")
        click("Активировать")
        waitText("Купить подписку")
        click("Активировать промокод")
        // The surrounding spaces still match, because the server trims and lower-cases code names
        // before looking them up.
        type(0, " WELCOME ")
        click("Активировать")
        waitText("Безлимитный доступ включён.")
        assertTrue(user(siteId).active)
    }

    @Test
    fun balanceTopUpWaitsForThePaymentOrCancels() {
        val siteId = signedIn("rita")
        launch()
        clickDescription("Меню")
        click("Открыть")
        waitText("ПОПОЛНИТЬ БАЛАНС")
        type(0, "300")
        click("Пополнить")
        waitText("После оплаты вернитесь в приложение")
        click("Отмена")
        waitText("Сумма пополнения")
        // The result is dropped, so the next openedUrl read belongs to the second top-up.
        openedUrl()
        click("Пополнить")
        waitText("После оплаты вернитесь в приложение")
        val url = openedUrl()
        server.markPaid(url.substringAfterLast('/'))
        advanceUntil(5_000) { shown("✅ Баланс пополнен!") }
        waitText("300 ₽")
        assertEquals(300, user(siteId).balance)

        click("Пополнить") // the paid top-up's poll has ended and can't answer for this one
        waitText("После оплаты вернитесь в приложение")
        // Three polling periods pass with nothing paid, and the waiting text must still be shown.
        repeat(3) { advance(5_000); Thread.sleep(200) }
        assertTrue(shown("После оплаты вернитесь в приложение"))
    }
}
