/*
 * Shows a support chat for one site: it loads that site's messages through VeldaLinApi, polls for
 * new ones and lets the user send text. The messages list is the state that both the polling loop
 * and the send handler replace, and a change in its size triggers the auto-scroll to the newest
 * bubble. Sending clears the field and sets isSending first, so the send button stays disabled
 * until both the send and the refetch after it finish. Each message is drawn by SupportBubble,
 * which puts replies on the left and the user's own messages on the right.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veldalin.api.VeldaLinApi
import com.veldalin.ui.components.BeerScreenContainer
import com.veldalin.ui.components.rememberBeerHaptics
import com.veldalin.ui.theme.beerCardBg
import com.veldalin.ui.theme.beerGreen
import com.veldalin.ui.theme.beerTextSec

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A blank siteId makes every load return at once, so the empty-state hint stays on screen.
 * vibrationEnabled is passed to rememberBeerHaptics, and the result is called on the back and send
 * taps.
 */
@Composable
fun SupportScreen(
    siteId: String,
    vibrationEnabled: Boolean,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val haptic = rememberBeerHaptics(vibrationEnabled)
    val listState = rememberLazyListState()
    // Held in remember, so it survives recomposition but starts empty whenever the screen enters
    // composition. The first reload fills it.
    var messages by remember { mutableStateOf<List<VeldaLinApi.SupportMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }

    // On success, replaces the whole list with the server's copy. On failure, the old list is
    // kept, so a dropped poll never empties the chat.
    suspend fun reload() {
        if (siteId.isBlank()) return
        VeldaLinApi.getSupportMessages(siteId).onSuccess { messages = it }
    }

    // Poll the support chat every 8 seconds while the screen is shown.
    LaunchedEffect(siteId) {
        reload()
        // Keyed on siteId: a new site cancels this loop and starts a fresh one, and leaving the
        // screen cancels it inside delay. The loop has no exit of its own.
        while (true) {
            delay(8_000)
            reload()
        }
    }

    // Keyed on the count, not the contents. Going from 3 to 4 messages scrolls to index 3, but a
    // changed list with the same count does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    BeerScreenContainer {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { haptic(); onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
                }
                Text(
                    "Поддержка",
                    modifier = Modifier.weight(1f),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
                // Matches the 48dp IconButton on the left, so the weighted title is centred on the
                // screen rather than in the space left over.
                Spacer(Modifier.size(48.dp))
            }
            Spacer(Modifier.height(10.dp))

            // Takes all the height between the header and the input row, so the input stays at the
            // bottom and is pushed up by the keyboard through imePadding.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                if (messages.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .fillMaxWidth()
                            .background(Color(0x66102D27), RoundedCornerShape(24.dp))
                            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(24.dp))
                            .padding(22.dp),
                    ) {
                        Text(
                            "Здесь можно задать вопрос по подписке, оплате или подключению. Напишите первое сообщение, и поддержка ответит в этом чате.",
                            fontSize = 15.sp,
                            color = beerTextSec,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Rows are keyed by message id, so they keep their identity when a reload
                        // replaces the list. Ids must be unique within one list.
                        items(messages, key = { it.id }) { message ->
                            SupportBubble(message)
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // Bottom alignment keeps the send button level with the last line of the field as it
            // grows to at most four lines.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xDD061C16), RoundedCornerShape(22.dp))
                    .border(1.dp, beerGreen.copy(alpha = 0.24f), RoundedCornerShape(22.dp))
                    .padding(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                TextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение в поддержку", color = beerTextSec) },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = beerGreen,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    maxLines = 4,
                )
                // The text is trimmed before sending, so outer spaces are dropped and
                // whitespace-only input is ignored. The isSending check stops a second tap from
                // sending the same text again while the first request runs.
                IconButton(
                    onClick = {
                        val text = input.trim()
                        if (text.isBlank() || isSending) return@IconButton
                        haptic()
                        input = ""
                        isSending = true
                        scope.launch {
                            // The field is already cleared and isSending set before this call. A
                            // send that fails puts the text back, unless something new was typed.
                            val sent = VeldaLinApi.sendSupportMessage(siteId, text).getOrNull()?.success == true
                            // sent is true only when the call returned a result whose success flag
                            // is true. A failed call and a false flag both count as a failed send.
                            if (!sent && input.isEmpty()) input = text
                            // Refetches the whole chat so the new message appears. The message-count
                            // change also triggers the scroll to the end.
                            reload()
                            // Cleared only after the refetch, so the button stays disabled until
                            // the reload has returned, whether it succeeded or failed.
                            isSending = false
                        }
                    },
                    enabled = input.isNotBlank() && !isSending,
                    modifier = Modifier
                        .size(50.dp)
                        .background(beerGreen, RoundedCornerShape(17.dp)),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = Color.Black)
                }
            }
        }
    }
}

@Composable
private fun SupportBubble(message: VeldaLinApi.SupportMessage) {
    // Any sender value other than "user" is drawn as a reply: aligned left, card-coloured, with
    // the small corner at the bottom left. The user's messages sit on the right, with the small
    // corner at the bottom right.
    val reply = message.sender != "user"
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (reply) Arrangement.Start else Arrangement.End) {
        // Each bubble takes 82 percent of the row, which leaves a gap on the side away from the
        // sender.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .background(
                    if (reply) beerCardBg.copy(alpha = 0.72f) else beerGreen.copy(alpha = 0.18f),
                    RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = if (reply) 8.dp else 20.dp, bottomEnd = if (reply) 20.dp else 8.dp),
                )
                .border(
                    1.dp,
                    if (reply) Color.White.copy(alpha = 0.10f) else beerGreen.copy(alpha = 0.34f),
                    RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = if (reply) 8.dp else 20.dp, bottomEnd = if (reply) 20.dp else 8.dp),
                )
                .padding(13.dp),
        ) {
            Text(message.text, fontSize = 15.sp, color = Color.White, lineHeight = 21.sp)
            // Keeps the first 16 characters and turns T into a space, so an ISO-style
            // YYYY-MM-DDTHH:MM:SS value shows as YYYY-MM-DD HH:MM. Shorter strings are shown
            // whole.
            Text(
                message.createdAt.take(16).replace("T", " "),
                modifier = Modifier.padding(top = 5.dp),
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.48f),
            )
        }
    }
}
