package com.veldalin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun newInstallShowsLogin() {
        launch()
        waitText("Войти через Telegram")
    }
}
