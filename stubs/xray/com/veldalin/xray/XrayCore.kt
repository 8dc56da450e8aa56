// A stand-in for Xray-core: the real engine cannot be had here, so this one only checks the key
// and the TUN descriptor and keeps its running state. It moves no traffic.
package com.veldalin.xray

import java.net.URI
import java.util.Base64
import org.json.JSONObject

object XrayCore {
    private const val BAD_KEY = "Неверный ключ: нужна ссылка vless/vmess/trojan/ss с адресом и портом"

    @Volatile
    private var running = false

    /** Returns null when started, else the error message. */
    fun start(link: String, tunFd: Int): String? {
        if (!isValid(link.trim())) return BAD_KEY
        if (tunFd < 0) return "Нет VPN-интерфейса"
        running = true
        return null
    }

    fun stop() {
        running = false
    }

    fun isRunning(): Boolean = running

    private fun isValid(link: String): Boolean = runCatching {
        val scheme = link.substringBefore("://", "").lowercase()
        if (scheme == "vmess") {
            // base64 JSON, standard or URL-safe alphabet
            val payload = link.substringAfter("://").substringBefore('#').replace('-', '+').replace('_', '/')
            val json = JSONObject(String(Base64.getMimeDecoder().decode(payload)))
            json.optString("add").isNotBlank() && json.optString("port").toIntOrNull() in 1..65535
        } else {
            val uri = URI(link)
            scheme in setOf("vless", "trojan", "ss") && !uri.host.isNullOrBlank() && uri.port in 1..65535
        }
    }.getOrDefault(false)
}
