/*
 * Shows the user's current balance and lets them top it up. The screen keeps the typed amount as
 * local state and reads viewModel.balancePayState to choose what to show. Tapping the button
 * stores the amount in the view model and starts a refill for siteId. When the state becomes
 * PendingPayment, an effect opens the payment URL outside the app, and the entry form is replaced
 * by a notice and a cancel button. Loading, Error and Success each change only the button content
 * or the message under the form.
 */
package com.veldalin.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.api.UserData
import com.veldalin.ui.components.rememberBeerHaptics
import com.veldalin.ui.theme.BeerBg
import com.veldalin.ui.theme.BeerBorder
import com.veldalin.ui.theme.BeerCardBg
import com.veldalin.ui.theme.BeerDanger
import com.veldalin.ui.theme.BeerGreen
import com.veldalin.ui.theme.BeerTextSec
import com.veldalin.viewmodel.MainViewModel
import com.veldalin.viewmodel.PayState

/**
 * siteId is passed through to initiateBalanceRefill, and vibrationEnabled controls the haptic
 * callback. onBack runs after the haptic on the top-bar arrow.
 */
@Composable
fun BalanceScreen(siteId: String, userData: UserData?, viewModel: MainViewModel, vibrationEnabled: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val haptic = rememberBeerHaptics(vibrationEnabled)
    // Every branch below reads payState, so each new state from the view model recomposes the
    // whole column.
    val payState by viewModel.balancePayState.collectAsState()
    // The amount is kept as text so the field can be empty. The empty start value parses to null,
    // which leaves the button disabled until digits are typed.
    var amount by remember { mutableStateOf("") }

    // The effect is keyed on payState, so it restarts whenever the state changes, but it acts only
    // on PendingPayment. An unchanged state does not restart it, so the URL is not opened again on
    // recomposition.
    LaunchedEffect(payState) {
        if (payState is PayState.PendingPayment) {
            val url = (payState as PayState.PendingPayment).url
            // runCatching discards any exception from startActivity, such as no app being able to
            // handle the URI. The screen then stays on the pending notice.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("ПОПОЛНИТЬ БАЛАНС") }, navigationIcon = { IconButton({ haptic(); onBack() }) { Icon(Icons.Default.ArrowBack, "Назад") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = BeerCardBg)) },
        containerColor = BeerBg
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(24.dp))
            Text("Ваш баланс", color = BeerTextSec, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // When userData is null, the balance shows as 0 ₽.
            Text("${userData?.balance ?: 0} ₽", color = BeerGreen, fontSize = 48.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(32.dp))

            // Only PendingPayment hides the form. Loading, Error, Success and any other state keep
            // the field and button visible.
            if (payState !is PayState.PendingPayment) {
                Text("Сумма пополнения (₽)", Modifier.fillMaxWidth(), color = BeerTextSec, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Every edit is filtered to digits, so a pasted "-5.00" becomes "500". A minus
                // sign can never reach toIntOrNull, but leading zeros such as "0" still parse to 0
                // and keep the button disabled.
                OutlinedTextField(
                    value = amount, onValueChange = { amount = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("Например: 500") },
                    shape = RoundedCornerShape(12.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true, colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = BeerGreen, focusedBorderColor = BeerGreen, unfocusedBorderColor = BeerBorder
                    )
                )
                Spacer(Modifier.height(14.dp))
                // toIntOrNull returns null for digit strings past Int range, such as "9999999999",
                // so such amounts keep the button disabled. The amount is stored in
                // refillAmount before initiateBalanceRefill is called.
                Button(
                    onClick = { haptic(); amount.toIntOrNull()?.let { if (it > 0) { viewModel.refillAmount = it; viewModel.initiateBalanceRefill(siteId) } } },
                    modifier = Modifier.fillMaxWidth().height(52.dp), enabled = (amount.toIntOrNull() ?: 0) > 0 && payState !is PayState.Loading,
                    shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(BeerGreen, BeerBg)
                ) {
                    // While Loading, the spinner replaces the label and the enabled check turns
                    // the button off, so a second tap cannot start another refill.
                    when(payState) {
                        is PayState.Loading -> CircularProgressIndicator(Modifier.size(20.dp), color = BeerBg, strokeWidth = 2.dp)
                        else -> Text("Пополнить", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // The tinted box is drawn with a background and border that share the same 12 dp
                // rounded shape, and the padding is applied inside them.
                Box(Modifier.fillMaxWidth().background(Color(0x22FFCC00), RoundedCornerShape(12.dp)).border(1.dp, Color(0xFFCC9900), RoundedCornerShape(12.dp)).padding(16.dp)) {
                    Text("⚠️ После оплаты вернитесь в приложение — баланс пополнится автоматически.", Modifier.fillMaxWidth(), color = Color(0xFFFFCC00), fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(16.dp))
                // Cancel calls resetBalancePay. Once payState is no longer PendingPayment, the
                // form returns with the previous amount still filled in, because amount is
                // separate state.
                TextButton({ haptic(); viewModel.resetBalancePay() }, Modifier.fillMaxWidth()) { Text("Отмена", color = BeerTextSec) }
            }

            // Error and Success messages appear under the form, which is visible in both states,
            // so the user can submit another amount right away.
            if (payState is PayState.Error) { Spacer(Modifier.height(10.dp)); Text((payState as PayState.Error).msg, color = BeerDanger, fontSize = 13.sp) }
            if (payState is PayState.Success) { Spacer(Modifier.height(10.dp)); Text("✅ Баланс пополнен!", color = BeerGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
