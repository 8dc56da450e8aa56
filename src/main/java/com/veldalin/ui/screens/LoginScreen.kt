/*
 * Draws the sign-in screen, where a chooser, a login form, a registration form and a waiting view
 * are switched by a remembered mode value. LoginScreen keeps every field, toggle and error message
 * in remembered state holders and passes the holders themselves to loginScreenContent, which
 * builds the card's body. A LaunchedEffect watches the view model's login state and routes each
 * result: success calls onLoginSuccess, WaitingTg switches the mode, and an error goes to the
 * message holder of the current mode. AuthField, ErrorBox and BackAuthButton are small styled
 * pieces for a text field, an error message and a back button.
 */
package com.veldalin.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.ui.components.BeerGlassCard
import com.veldalin.ui.components.BeerLogo
import com.veldalin.ui.components.BeerScreenContainer
import com.veldalin.ui.components.SecondaryBeerButton
import com.veldalin.ui.theme.BeerBorder
import com.veldalin.ui.theme.BeerDanger
import com.veldalin.ui.theme.BeerGreen
import com.veldalin.ui.theme.BeerTextSec
import com.veldalin.viewmodel.AuthViewModel
import com.veldalin.viewmodel.LoginState

@Composable
fun LoginScreen(viewModel: AuthViewModel, onLoginSuccess: () -> Unit) {
    // collectAsState turns the view model's login state into Compose State, so reading .value
    // below, in the effect key and the visibility check, makes this composable follow each new
    // state.
    val loginState = viewModel.loginState.collectAsState()
    // The mode starts at CHOOSE; each mode that has a form gets its own error holder so a message
    // shows on the form the user is looking at.
    val mode = remember { mutableStateOf(AuthMode.CHOOSE) }
    val chooseError = remember { mutableStateOf<String?>(null) }

    val loginUsername = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    val loginShowPw = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }

    val regUsername  = remember { mutableStateOf("") }
    val regPassword  = remember { mutableStateOf("") }
    val regPassword2 = remember { mutableStateOf("") }
    val regShowPw    = remember { mutableStateOf(false) }
    val regError     = remember { mutableStateOf<String?>(null) }

    val context = LocalContext.current

    // The effect is keyed on the state value, so it restarts only when a different value arrives;
    // the same value delivered again does not re-run the routing.
    LaunchedEffect(loginState.value) {
        when (val s = loginState.value) {
            is LoginState.Success -> onLoginSuccess()
            is LoginState.WaitingTg -> {
                // Clearing the chooser's error here keeps an old message from showing again if the
                // flow later returns to CHOOSE.
                chooseError.value = null
                mode.value = AuthMode.WAITING_TG
            }
            is LoginState.Error -> when (mode.value) {
                AuthMode.LOGIN -> loginError.value = s.msg
                AuthMode.REGISTER -> regError.value = s.msg
                // WAITING_TG has no error holder of its own, so a failure while waiting moves the
                // user back to CHOOSE and shows the message there.
                AuthMode.WAITING_TG -> {
                    chooseError.value = s.msg
                    mode.value = AuthMode.CHOOSE
                }
                else -> chooseError.value = s.msg
            }
            else -> Unit
        }
    }

    BeerScreenContainer {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(8.dp))
            BeerLogo(size = 112.dp)
            Spacer(Modifier.height(28.dp))

            // The state holders are passed as objects, not values, so the content can both read
            // and write them; fillMaxWidth followed by widthIn(max = 420.dp) lets the card fill
            // narrow screens but caps its width on wide ones.
            BeerGlassCard(
                Modifier.fillMaxWidth().widthIn(max = 420.dp),
                content = loginScreenContent(
                    mode = mode,
                    chooseError = chooseError,
                    loginState = loginState,
                    loginError = loginError,
                    regError = regError,
                    viewModel = viewModel,
                    loginUsername = loginUsername,
                    loginPassword = loginPassword,
                    loginShowPw = loginShowPw,
                    regUsername = regUsername,
                    regPassword = regPassword,
                    regShowPw = regShowPw,
                    regPassword2 = regPassword2,
                    context = context,
                )
            )

            AnimatedVisibility(
                visible = loginState.value is LoginState.Loading && mode.value != AuthMode.WAITING_TG,
            ) {
            }
        }
    }
}

@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingText: String? = null,
    onTrailingClick: (() -> Unit)? = null,
) {
    // Single-line outlined field capped at 360 dp, the same cap ErrorBox uses, so fields and error
    // messages line up in width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = BeerTextSec) },
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        modifier = Modifier.fillMaxWidth().widthIn(max = 360.dp),
        trailingIcon = if (trailingText != null && onTrailingClick != null) {
            { TextButton(onClick = onTrailingClick) { Text(trailingText) } }
        } else null,
        shape = RoundedCornerShape(12.dp),
        textStyle = TextStyle(fontSize = 16.sp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color(0x4D000000),
            unfocusedContainerColor = Color(0x4D000000),
            cursorColor = BeerGreen,
            focusedBorderColor = BeerGreen,
            unfocusedBorderColor = BeerBorder,
        ),
    )
}

@Composable
internal fun ErrorBox(message: String?) {
    // A null, empty or whitespace-only message draws nothing, not even the spacer below, so no
    // empty gap is left in the form.
    if (message.isNullOrBlank()) return
    Box(
        Modifier.fillMaxWidth().widthIn(max = 360.dp)
            .background(BeerDanger.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .border(1.dp, BeerDanger.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(message, color = BeerDanger, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
    // The spacing after the box is part of ErrorBox, so it is added only when a message is
    // actually shown.
    Spacer(Modifier.height(14.dp))
}

@Composable
internal fun BackAuthButton(onClick: () -> Unit) {
    // Full-width secondary button that just forwards onClick; which screen it goes back to is up
    // to the caller.
    SecondaryBeerButton("Назад", Modifier.fillMaxWidth(), onClick = onClick)
}
