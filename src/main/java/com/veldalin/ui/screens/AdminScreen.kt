/*
 * Admin form for creating a subscription code. The name, use count, duration, duration unit and
 * traffic limit are kept as remembered strings in this composable. Pressing the button parses
 * those strings, splits the duration into days plus hours, and calls
 * ServerRepository.createSubscriptionCode in a coroutine. The created code or the error text goes
 * into message, which is shown below the button. While a request runs, isLoading disables the
 * button and shows a spinner instead of its label.
 */
package com.veldalin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldalin.data.repository.ServerRepository
import com.veldalin.ui.theme.BeerBg
import com.veldalin.ui.theme.BeerBorder
import com.veldalin.ui.theme.BeerCardBg
import com.veldalin.ui.theme.BeerDanger
import com.veldalin.ui.theme.BeerGreen
import com.veldalin.ui.theme.BeerMuted
import com.veldalin.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * tgId is sent as adminTgId with every creation request, and onBack is wired only to the top bar's
 * back arrow.
 */
@Composable
fun AdminScreen(tgId: Long, viewModel: MainViewModel, onBack: () -> Unit) {
    // The scope is tied to this composition, so leaving the screen cancels any creation request
    // still running.
    val scope         = rememberCoroutineScope()
    var codeName      by remember { mutableStateOf("") }
    // Numeric inputs stay as strings so the fields can be empty while editing. They are parsed
    // only on submit, with a fallback value when parsing fails.
    var uses          by remember { mutableStateOf("1") }
    var durVal        by remember { mutableStateOf("30") }
    // Only "m" and "h" are special-cased in the conversion on submit; any other value is treated
    // as days.
    var durUnit       by remember { mutableStateOf("d") }  // d=дни h=часы m=месяцы
    var trafficGb     by remember { mutableStateOf("0") }  // 0=безлимит
    // Null hides the result block. Its first character decides the colour used to show it.
    var message       by remember { mutableStateOf<String?>(null) }
    var isLoading     by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title          = { Text("⚙️ Админка", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) } },
                colors         = TopAppBarDefaults.topAppBarColors(containerColor = BeerCardBg)
            )
        },
        containerColor = BeerBg
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp)) {
            Text("Создать код подписки", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))

            // Each Triple holds the current value, the field label and a setter. The three numeric
            // setters strip non-digits, so typing "1a2" stores "12" and the value parses unless
            // the field is empty or too large for Int.
            listOf(
                Triple(codeName,  "Название кода")             { v: String -> codeName = v },
                Triple(uses,      "Использований")             { v: String -> uses = v.filter { it.isDigit() } },
                Triple(durVal,    "Длительность")              { v: String -> durVal = v.filter { it.isDigit() } },
                Triple(trafficGb, "Трафик ГБ (0=∞)")        { v: String -> trafficGb = v.filter { it.isDigit() } },
            ).forEach { (value, label, onChange) ->
                OutlinedTextField(
                    value = value, onValueChange = onChange,
                    modifier        = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    label           = { Text(label) },
                    singleLine      = true,
                    shape           = RoundedCornerShape(12.dp),
                    colors          = OutlinedTextFieldDefaults.colors(
                        focusedTextColor  = Color.White, unfocusedTextColor = Color.White,
                        cursorColor = BeerGreen,
                        focusedBorderColor = BeerGreen, unfocusedBorderColor = BeerBorder
                    )
                )
            }

            // Единица длительности
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair is the stored unit key and its label. Clicking a chip writes its key
                // into durUnit, and the selected chip is filled green.
                listOf("d" to "Дней", "m" to "Месяцев", "h" to "Часов").forEach { (v, lbl) ->
                    Box(
                        modifier = Modifier
                            .background(if (durUnit == v) BeerGreen else BeerCardBg, RoundedCornerShape(8.dp))
                            .border(1.dp, if (durUnit == v) BeerGreen else BeerBorder, RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) { TextButton(onClick = { durUnit = v }, contentPadding = PaddingValues(0.dp)) {
                        // The label switches to the background colour so it stays readable on the
                        // green fill of the selected chip.
                        Text(lbl, color = if (durUnit == v) BeerBg else BeerMuted, fontSize = 13.sp,
                            fontWeight = if (durUnit == v) FontWeight.Bold else FontWeight.Normal)
                    }}
                }
            }

            Spacer(Modifier.height(14.dp))
            Button(
                onClick = {
                    if (codeName.isBlank()) { message = "Введите название"; return@Button }
                    isLoading = true
                    scope.launch {
                        try {
                            // An empty duration field falls back to 30 of the selected unit.
                            val v  = durVal.toIntOrNull() ?: 30
                            // Months count as 30 days each, so 3 m gives 90 days. Hours are split
                            // into whole days plus leftover hours: 50 h gives 2 days and 2 hours,
                            // while 10 h gives 0 days and 10 hours.
                            val days = when (durUnit) { "m" -> v * 30; "h" -> if (v >= 24) v / 24 else 0; else -> v }
                            val hours = when (durUnit) { "h" -> v % 24; else -> 0 }
                            // An empty use count falls back to 1 and an empty traffic field falls
                            // back to 0.
                            val res = ServerRepository.createSubscriptionCode(
                                adminTgId   = tgId,
                                name        = codeName,
                                maxUses     = uses.toIntOrNull() ?: 1,
                                durationDays  = days,
                                durationHours = hours,
                                trafficGb     = trafficGb.toIntOrNull() ?: 0,
                            )
                            // A failed Result is rethrown here so the catch block below turns it
                            // into an error message.
                            res.exceptionOrNull()?.let { throw it }
                            res.getOrThrow().let { code ->
                                message = "✅ Код: $code"
                                // Only the name is cleared after success. The other fields keep
                                // their values, so another code with the same settings needs just
                                // a new name.
                                codeName = ""
                            }
                        } catch (e: Exception) { message = "❌ ${e.message}" }
                        // This runs after both the success path and the catch, so the button is
                        // always re-enabled when the coroutine finishes normally.
                        isLoading = false
                    }
                },
                modifier  = Modifier.fillMaxWidth().height(52.dp),
                enabled   = !isLoading,
                shape     = RoundedCornerShape(14.dp),
                colors    = ButtonDefaults.buttonColors(containerColor = BeerGreen, contentColor = BeerBg)
            ) {
                // A fixed 20dp spinner takes the label's place while the request is in flight.
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = BeerBg, strokeWidth = 2.dp)
                else Text("🎫 Создать код", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }

            message?.let {
                Spacer(Modifier.height(12.dp))
                // Messages starting with the error mark are drawn in the danger colour; all other
                // messages are drawn in green.
                Text(it, color = if (it.startsWith("❌")) BeerDanger else BeerGreen, fontSize = 14.sp)
            }
        }
    }
}
