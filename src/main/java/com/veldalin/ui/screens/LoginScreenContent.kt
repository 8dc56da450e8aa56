/*
 * Renders the card body of the auth screen as one of four forms (choose, password login,
 * registration, waiting for Telegram), picked by the shared `mode` state. All form fields, errors
 * and the mode live in `MutableState` holders the caller creates and passes in. The class
 * delegates properties to them, so reads inside `invoke` subscribe the composition and writes in
 * click handlers reach the caller's state. `loginScreenContent` builds an instance and wraps its
 * `invoke` in a `BoxScope` lambda. Button handlers switch `mode`, validate input and call
 * `AuthViewModel`, whose result callbacks write back into the error states.
 */
package com.veldalin.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxScope
import com.veldalin.ui.components.PrimaryBeerButton
import com.veldalin.ui.components.SecondaryBeerButton
import com.veldalin.ui.theme.BeerGreen
import com.veldalin.ui.theme.BeerTextSec
import com.veldalin.viewmodel.AuthViewModel
import com.veldalin.viewmodel.LoginState

/** Card content of the auth screen; shows the form for the current [AuthMode]. */
private class LoginScreenContent(
    modeState: MutableState<AuthMode>,
    chooseErrorState: MutableState<String?>,
    loginStateState: State<LoginState>,
    loginErrorState: MutableState<String?>,
    regErrorState: MutableState<String?>,
    private val viewModel: AuthViewModel,
    loginUsernameState: MutableState<String>,
    loginPasswordState: MutableState<String>,
    loginShowPwState: MutableState<Boolean>,
    regUsernameState: MutableState<String>,
    regPasswordState: MutableState<String>,
    regShowPwState: MutableState<Boolean>,
    regPassword2State: MutableState<String>,
    private val context: Context
) {
    /**
     * Each `by` delegate forwards reads and writes to the caller's holder, so setting `mode` here
     * changes the caller's state and triggers recomposition.
     */
    private var mode by modeState
    private var chooseError by chooseErrorState
    private var loginError by loginErrorState
    private var regError by regErrorState
    private var loginUsername by loginUsernameState
    private var loginPassword by loginPasswordState
    private var loginShowPw by loginShowPwState
    private var regUsername by regUsernameState
    private var regPassword by regPasswordState
    private var regShowPw by regShowPwState
    private var regPassword2 by regPassword2State

    /**
     * Read-only delegate: the login progress comes from the view model side and is only observed
     * here, never written.
     */
    private val loginState by loginStateState

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The `when` covers all four modes, so exactly one form is composed per recomposition.
            when (mode) {
                AuthMode.CHOOSE   -> {
                    Text("Вход", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(18.dp)); ErrorBox(chooseError)
                    // While `loginState` is `Loading`, every choose-mode button is disabled, which
                    // keeps a second auth request from starting during a running one.
                    PrimaryBeerButton(
                        text    = if (loginState is LoginState.Loading) "Подождите..." else "Войти",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = loginState !is LoginState.Loading,
                        onClick = { chooseError = null; loginError = null; mode = AuthMode.LOGIN }
                    )
                    Spacer(Modifier.height(12.dp))
                    // Positional arguments here follow the order text, modifier, enabled, onClick,
                    // matching the named form used by the buttons around it.
                    SecondaryBeerButton("Регистрация", Modifier.fillMaxWidth(),
                        loginState !is LoginState.Loading,
                        { chooseError = null; regError = null; mode = AuthMode.REGISTER })
                    Spacer(Modifier.height(12.dp))
                    SecondaryBeerButton(
                        text    = if (loginState is LoginState.Loading) "Открываем Telegram..." else "Войти через Telegram",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = loginState !is LoginState.Loading,
                        onClick = { chooseError = null; viewModel.startTelegramLogin() }
                    )
                }

                AuthMode.LOGIN    -> {
                    Text("Вход", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(18.dp))
                    ErrorBox(loginError)
                    // Typing in either field clears `loginError`, so a failure message disappears
                    // once the user edits their input.
                    AuthField(loginUsername, { loginUsername = it; loginError = null },
                        "Имя пользователя")
                    Spacer(Modifier.height(10.dp))
                    // The same `loginShowPw` flag chooses both the masking and the toggle label.
                    // Example: when it is false the text is masked and the label reads "Показать".
                    AuthField(loginPassword, { loginPassword = it; loginError = null },
                        "Пароль", KeyboardType.Password,
                        if (loginShowPw) VisualTransformation.None else PasswordVisualTransformation(),
                        if (loginShowPw) "Скрыть" else "Показать", { loginShowPw = !loginShowPw })
                    Spacer(Modifier.height(16.dp))
                    PrimaryBeerButton(
                        text    = if (loginState is LoginState.Loading) "Входим..." else "Войти",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = loginState !is LoginState.Loading,
                        onClick = {
                            if (loginUsername.isNotBlank() && loginPassword.isNotBlank()) {
                                // Whatever the view model passes to the callback is written to
                                // `loginError` and shown by `ErrorBox` above.
                                viewModel.loginWithPassword(loginUsername.trim(), loginPassword.trim()) { loginError = it }
                            } else {
                                loginError = "Введите имя пользователя и пароль."
                            }
                        }
                    )
                    Spacer(Modifier.height(12.dp))
                    // Going back clears only `loginError`. The typed username and password stay in
                    // their states, so they are still there when the form is reopened.
                    BackAuthButton(onClick = { loginError = null; mode = AuthMode.CHOOSE })
                }

                AuthMode.REGISTER -> {
                    Text("Регистрация", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(18.dp))
                    ErrorBox(regError)
                    AuthField(regUsername, { regUsername = it; regError = null },
                        "Имя пользователя")
                    Spacer(Modifier.height(10.dp))
                    AuthField(regPassword, { regPassword = it; regError = null },
                        "Пароль", KeyboardType.Password,
                        if (regShowPw) VisualTransformation.None else PasswordVisualTransformation(),
                        if (regShowPw) "Скрыть" else "Показать", { regShowPw = !regShowPw })
                    Spacer(Modifier.height(10.dp))
                    // The repeat field has no show/hide toggle and is always masked, whatever
                    // `regShowPw` is.
                    AuthField(regPassword2, { regPassword2 = it; regError = null },
                        "Повторите пароль", KeyboardType.Password, PasswordVisualTransformation())
                    Spacer(Modifier.height(8.dp))
                    // This hint matches the name and password length checks below.
                    Text("Минимум 3 символа в имени и 6 символов в пароле.",
                        modifier = Modifier.fillMaxWidth(), color = BeerTextSec, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    PrimaryBeerButton(
                        text    = if (loginState is LoginState.Loading) "Создаём..." else "Зарегистрироваться",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = loginState !is LoginState.Loading,
                        onClick = {
                            val u = regUsername.trim(); val p = regPassword.trim()
                            when {
                                u.length < 3                  -> regError = "Имя минимум 3 символа."
                                !Regex("[a-zA-Z0-9_а-яА-ЯёЁ]{3,30}").matches(u) -> regError = "Используйте буквы, цифры и _."
                                p.length < 6                  -> regError = "Пароль минимум 6 символов."
                                // The repeat password is trimmed too, so "secret1" and "secret1 "
                                // count as equal.
                                p != regPassword2.trim()      -> regError = "Пароли не совпадают."
                                else -> {
                                    // `register` gets the already trimmed values. Its callback
                                    // result becomes `regError`.
                                    viewModel.register(u, p) { err ->
                                        regError = err
                                    }
                                }
                            }
                        }
                    )
                    Spacer(Modifier.height(12.dp))
                    // Leaving registration clears only `regError`. The fields keep their text.
                    BackAuthButton(onClick = { regError = null; mode = AuthMode.CHOOSE })
                }

                AuthMode.WAITING_TG -> {
                    // The safe cast falls back when the state is anything but `WaitingTg`, for
                    // example while it is still `Loading`.
                    val botUrl = (loginState as? LoginState.WaitingTg)?.botUrl ?: ""
                    // One reverse half-cycle lasts 900 ms, so alpha goes 0.45 → 1 → 0.45 over 1800
                    // ms and repeats for as long as this branch stays composed.
                    val pulse = rememberInfiniteTransition(label = "tg-wait")
                    val alpha by pulse.animateFloat(
                        initialValue = 0.45f,
                        targetValue = 1f,
                        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                        label = "tg-alpha"
                    )

                    // `alpha` comes before `background` and `border` in the chain, so the fill,
                    // the outline and the icon all pulse together.
                    Box(
                        modifier = Modifier
                            .size(86.dp)
                            .alpha(alpha)
                            .background(BeerGreen.copy(alpha = 0.12f), CircleShape)
                            .border(1.dp, BeerGreen.copy(alpha = 0.22f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("✈", color = BeerGreen, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    }

                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = "Ждём подтверждение в Telegram",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "Откройте бота и нажмите START. После подтверждения сразу перенесём вас в приложение.",
                        modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
                        color = BeerTextSec,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp
                    )

                    // The spinner is shown only while the state is still `Loading` inside the
                    // waiting form.
                    if (loginState is LoginState.Loading) {
                        CircularProgressIndicator(color = BeerGreen)
                        Spacer(Modifier.height(20.dp))
                    }

                    // This button has no `enabled` argument, so it stays tappable during
                    // `Loading`. That is the case the comment inside its handler covers.
                    PrimaryBeerButton(
                        text = "Открыть Telegram бот",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            // No link yet while Loading, or no app for it: the tap does nothing.
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(botUrl))) }
                        }
                    )
                    Spacer(Modifier.height(12.dp))
                    // `cancelLogin` runs before the mode switch, so the view model is told to stop
                    // the Telegram wait before the choose form appears.
                    BackAuthButton(onClick = {
                        viewModel.cancelLogin()
                        chooseError = null
                        mode = AuthMode.CHOOSE
                    })
                }
            }
        }
    }
}

/**
 * Builds the content from the caller's state holders and returns it as a `BoxScope` lambda. The
 * receiver scope is not used inside.
 */
internal fun loginScreenContent(
    mode: MutableState<AuthMode>,
    chooseError: MutableState<String?>,
    loginState: State<LoginState>,
    loginError: MutableState<String?>,
    regError: MutableState<String?>,
    viewModel: AuthViewModel,
    loginUsername: MutableState<String>,
    loginPassword: MutableState<String>,
    loginShowPw: MutableState<Boolean>,
    regUsername: MutableState<String>,
    regPassword: MutableState<String>,
    regShowPw: MutableState<Boolean>,
    regPassword2: MutableState<String>,
    context: Context
): @Composable BoxScope.() -> Unit {
    // The instance holds only references to the state holders, so each `content()` call reads
    // their current values during composition.
    val content = LoginScreenContent(mode, chooseError, loginState, loginError, regError,
        viewModel, loginUsername, loginPassword, loginShowPw, regUsername,
        regPassword, regShowPw, regPassword2, context)
    return { content() }
}
