package com.veldalin.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.api.VeldaLinApi
import com.veldalin.ui.components.BeerGlassCard
import com.veldalin.ui.components.BeerScreenContainer
import com.veldalin.ui.components.PrimaryBeerButton
import com.veldalin.ui.components.SecondaryBeerButton
import com.veldalin.ui.components.rememberBeerHaptics
import com.veldalin.ui.theme.beerBorder
import com.veldalin.ui.theme.beerDanger
import com.veldalin.ui.theme.beerGreen
import com.veldalin.ui.theme.beerTextSec
import com.veldalin.viewmodel.MainViewModel
import com.veldalin.viewmodel.PayState
import kotlinx.coroutines.launch

/** Four traffic plans for 30 days, then the unlimited one (index 4, gb 0 = unlimited). */
val BUY_PLANS = listOf(
    BuyPlan("gb50", "Старт", 50, 49, desc = "50 ГБ на 30 дней: мессенджеры, почта и соцсети."),
    BuyPlan("gb150", "Базовый", 150, 85, popular = true, desc = "150 ГБ на 30 дней: видео и повседневный интернет."),
    BuyPlan("gb300", "Плюс", 300, 149, desc = "300 ГБ на 30 дней: для нескольких устройств."),
    BuyPlan("gb600", "Максимум", 600, 249, desc = "600 ГБ на 30 дней: для всей семьи."),
    BuyPlan("unlimited", "Безлимит", 0, 299, desc = "Трафик без ограничений. Чем длиннее срок, тем больше скидка."),
)

// Slider stops 0..4 of the unlimited plan: months and their discount in percent.
private val SLIDER_MONTHS = listOf(1, 2, 3, 6, 12)
private val SLIDER_DISCOUNTS = listOf(0, 5, 10, 15, 25)

fun monthLabelFor(step: Int): String = when (val months = SLIDER_MONTHS[step.coerceIn(0, 4)]) {
    1 -> "1 месяц"
    2, 3 -> "$months месяца"
    else -> "$months месяцев"
}

@Composable
fun BuyScreen(siteId: String, viewModel: MainViewModel, vibrationEnabled: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = rememberBeerHaptics(vibrationEnabled)
    val payState by viewModel.payState.collectAsState()
    val trialStatus = remember { mutableStateOf("") }
    val selectedIdx = remember { mutableIntStateOf(1) }
    val showInfo = remember { mutableStateOf(false) }
    val monthSlider = remember { mutableIntStateOf(0) }
    val animatedSliderValue = animateFloatAsState(monthSlider.intValue.toFloat(), label = "months")
    var trialMsg by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(siteId) {
        viewModel.resetPayState()
        VeldaLinApi.getTrialStatus(siteId).onSuccess { trialStatus.value = it.status }
    }
    DisposableEffect(Unit) { onDispose { viewModel.stopPaymentPoll() } }
    LaunchedEffect(payState) {
        (payState as? PayState.PendingPayment)?.let { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) } }
    }

    val plan = BUY_PLANS.getOrNull(selectedIdx.intValue)
    val isUnlimited = selectedIdx.intValue == 4
    val months = if (isUnlimited) SLIDER_MONTHS[monthSlider.intValue] else 1
    val sliderDiscount = if (isUnlimited) SLIDER_DISCOUNTS[monthSlider.intValue] else 0
    val price = plan?.let { it.price * months * (100 - sliderDiscount) / 100 } ?: 0
    val choosePlan = {
        viewModel.selectedTrafficGb = plan?.gb ?: 0
        viewModel.selectedPrice = price
        viewModel.selectedMonths = months
    }

    TitledScreen("Подписка", onBack = { haptic(); onBack() }) {
        BeerGlassCard(Modifier.fillMaxWidth()) {
            with(
                BuyScreenContent(
                    haptic, isUnlimited, plan, trialStatus, selectedIdx, showInfo,
                    sliderDiscount, monthSlider, animatedSliderValue,
                )
            ) { Content() }
        }

        if (selectedIdx.intValue == -1) {
            PrimaryBeerButton("Начать пробный период", Modifier.fillMaxWidth()) {
                haptic()
                scope.launch {
                    VeldaLinApi.startTrial(siteId)
                        .onSuccess { result ->
                            trialMsg = result.msg
                            if (result.success) {
                                trialStatus.value = "used"
                                selectedIdx.intValue = 1
                                viewModel.refreshUser(siteId)
                            }
                        }
                        .onFailure { trialMsg = "Ошибка сети" }
                }
            }
        } else {
            Text("К оплате: $price ₽", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            val idle = payState !is PayState.Loading && payState !is PayState.PendingPayment
            PrimaryBeerButton("Оплатить картой", Modifier.fillMaxWidth(), enabled = idle) {
                haptic(); choosePlan(); viewModel.initiatePayment(siteId)
            }
            SecondaryBeerButton("Оплатить с баланса", Modifier.fillMaxWidth(), enabled = idle) {
                haptic(); choosePlan(); viewModel.payWithBalance(siteId)
            }
        }

        trialMsg?.let { Text(it, color = beerGreen, fontSize = 14.sp) }
        when (val state = payState) {
            is PayState.PendingPayment -> {
                Text(
                    "Ожидаем оплату. После оплаты вернитесь в приложение — подписка включится автоматически.",
                    color = beerTextSec, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                )
                SecondaryBeerButton("Отмена", Modifier.fillMaxWidth()) { haptic(); viewModel.stopPaymentPoll() }
            }
            is PayState.Error -> Text(state.msg, color = beerDanger, fontSize = 14.sp)
            PayState.Success -> Text("✅ Подписка оформлена!", color = beerGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            else -> Unit
        }
    }
}

/** A scrolling screen with a back arrow and a title above its content. */
@Composable
internal fun TitledScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BeerScreenContainer {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
                }
                Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            content()
        }
    }
}

@Composable
private fun PlanCardFrame(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) beerGreen.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.04f), shape)
            .border(1.dp, if (selected) beerGreen else beerBorder, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) { content() }
}

@Composable
fun TrialPlanCard(selected: Boolean, onClick: () -> Unit) {
    PlanCardFrame(selected, onClick) {
        Text("Пробный период", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("3 дня бесплатно", color = beerGreen, fontSize = 13.sp)
    }
}

@Composable
fun BuyPlanCard(plan: BuyPlan, selected: Boolean, onClick: () -> Unit) {
    PlanCardFrame(selected, onClick) {
        if (plan.popular) Text("Популярный", color = beerGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(plan.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("${plan.gb} ГБ", color = beerTextSec, fontSize = 13.sp)
        Text("${plan.price} ₽", color = beerGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun UnlimitedPlanCard(plan: BuyPlan, selected: Boolean, onClick: () -> Unit) {
    PlanCardFrame(selected, onClick) {
        Text(plan.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("Без ограничений трафика", color = beerTextSec, fontSize = 13.sp)
        Text("от ${plan.price} ₽ в месяц", color = beerGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
