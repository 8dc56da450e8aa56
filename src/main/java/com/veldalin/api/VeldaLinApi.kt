/*
 * Wraps a JSON-over-HTTP backend for sign-up and login, user and subscription data, payments,
 * promo codes, trials, support chat and one admin call. Each public suspend function builds a
 * JSONObject body, sends it through post or get, and maps the reply's optional fields into a
 * result object, turning missing or empty strings into null. post, get and getAbsolute run on
 * Dispatchers.IO and open a fresh HttpURLConnection per call, so the object keeps no state between
 * calls. Every public call is wrapped in runCatching, so network errors, HTTP error codes (which
 * make inputStream throw) and malformed JSON come back as a failed Result rather than an
 * exception. getUser also collects connection links by fetching subscription URLs and parsing
 * their payloads, first as plain text and then as Base64.
 */
package com.veldalin.api

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object VeldaLinApi {
    private const val TAG = "VeldaLinApi"

    // The system property "veldalin.api.url" (set by the tests and the start command) comes first.
    private val AUTH_URL get() = System.getProperty("veldalin.api.url") ?: "https://service.example"
    /**
     * A getter rather than a stored value, so the property is re-read on every request; changing
     * it at runtime redirects the next call. It reads the same property and default as AUTH_URL.
     */
    private val API_URL get() = System.getProperty("veldalin.api.url") ?: "https://service.example"

    /**
     * Built by getSupportMessages; fields missing from the server object become 0 or an empty
     * string through optLong and optString.
     */
    data class SupportMessage(
        val id: Long,
        val sender: String,
        val text: String,
        val createdAt: String
    )

    /**
     * Filled by getTrialStatus, which falls back to "used" when the reply has no status.
     */
    data class TrialStatus(
        val status: String
    )

    /**
     * ok defaults to false when absent; missing site_id, username or error keys come back as null
     * through ifEmpty.
     */
    suspend fun register(username: String, password: String): Result<RegisterResult> = runCatching {
        val body = JSONObject().apply { put("username", username); put("password", password) }
        val resp = post(AUTH_URL, "/api/auth/register", body)
        RegisterResult(
            ok = resp.optBoolean("ok", false),
            siteId = resp.optString("site_id").ifEmpty { null },
            username = resp.optString("username").ifEmpty { null },
            error = resp.optString("error").ifEmpty { null }
        )
    }

    /**
     * tg_id is read only when present and not JSON null, because getLong would otherwise throw and
     * fail the whole Result.
     */
    suspend fun loginWithPassword(username: String, password: String): Result<LoginResult> = runCatching {
        val body = JSONObject().apply { put("username", username); put("password", password) }
        val resp = post(AUTH_URL, "/api/auth/login", body)
        LoginResult(
            ok = resp.optBoolean("ok", false),
            siteId = resp.optString("site_id").ifEmpty { null },
            username = resp.optString("username").ifEmpty { null },
            tgId = if (resp.has("tg_id") && !resp.isNull("tg_id")) resp.getLong("tg_id") else null,
            error = resp.optString("error").ifEmpty { null }
        )
    }

    /**
     * getString throws when "token" is absent, so a reply without a token yields a failed Result
     * rather than an empty token.
     */
    suspend fun createLoginToken(): Result<AuthTokenResult> = runCatching {
        val resp = get(AUTH_URL, "/api/auth/create_token")
        AuthTokenResult(token = resp.getString("token"))
    }

    /**
     * The token is appended to the path as given, so it must already be valid in a URL path
     * segment.
     */
    suspend fun checkLoginToken(token: String): Result<AuthCheckResult> = runCatching {
        val resp = get(AUTH_URL, "/api/auth/check_token/$token")
        val ok = resp.optBoolean("ok", false)
        if (ok) {
            AuthCheckResult(
                ok = true,
                siteId = resp.optString("site_id").ifEmpty { null },
                tgId = if (resp.has("tg_id") && !resp.isNull("tg_id")) resp.getLong("tg_id") else null,
                tgName = resp.optString("tg_name").ifEmpty { null },
                username = resp.optString("username").ifEmpty { null },
                needRegister = false
            )
        } else {
            // On a negative check siteId is forced to null, but tgId, tgName and username are
            // still passed through, and needRegister comes only from this branch.
            AuthCheckResult(
                ok = false,
                siteId = null,
                tgId = if (resp.has("tg_id") && !resp.isNull("tg_id")) resp.getLong("tg_id") else null,
                tgName = resp.optString("tg_name").ifEmpty { null },
                username = resp.optString("username").ifEmpty { null },
                needRegister = resp.optBoolean("need_register", false)
            )
        }
    }

    /**
     * Reads the user record, then flattens access_keys into a single ordered list of connection
     * links, expanding subscription URLs into the links they serve.
     */
    suspend fun getUser(siteId: String): Result<UserData> = runCatching {
        val resp = get(API_URL, "/api/user/$siteId")
        // linkedSetOf keeps first-seen order and drops duplicates, so a link that appears both
        // directly and inside a subscription is listed once.
        val connectLinks = linkedSetOf<String>()
        // Holds only the first subscription URL met; later ones are still fetched for links but
        // not recorded here.
        var subscriptionUrl: String? = null
        val accessKeys = resp.optJSONArray("access_keys")
        if (accessKeys != null) {
            for (i in 0 until accessKeys.length()) {
                val item = accessKeys.optJSONObject(i)
                val candidates = when (item) {
                    null -> listOfNotNull(accessKeys.optString(i).takeIf { it.isNotBlank() })
                    else -> listOf("key", "link", "url", "subscription_url")
                        .mapNotNull { field -> item.optString(field).takeIf { it.isNotBlank() } }
                }.distinct()

                for (candidate in candidates) {
                    val looksLikeSubscription = looksLikeSubscriptionUrl(candidate)

                    if (looksLikeSubscription) {
                        if (subscriptionUrl == null) {
                            subscriptionUrl = candidate
                        }
                        // getOrElse swallows a failed fetch, so one unreachable subscription adds
                        // no links but does not fail getUser.
                        fetchSubscriptionConfigs(candidate).getOrElse { emptyList() }
                            .filter { it.isNotBlank() && isVeldaLinAppCompatible(it) }
                            .forEach { connectLinks.add(it) }
                        // The subscription URL itself is never added to connectLinks; only the
                        // links parsed from its payload are.
                        continue
                    }

                    // When a candidate holds no recognised protocol link, the candidate string
                    // itself is kept, so unknown formats still reach the list.
                    val expanded = extractProtocolLinks(candidate).ifEmpty { listOf(candidate) }
                    expanded
                        .filter { it.isNotBlank() }
                        .filter { isVeldaLinAppCompatible(it) }
                        .forEach { connectLinks.add(it) }
                }
            }
        }
        // active is true only for the integer 1; username falls back to the siteId argument, and
        // siteId falls back to it when the reply's site_id is missing or empty.
        UserData(
            active = resp.optInt("active", 0) == 1,
            expiresAt = resp.optString("expires_at", "-"),
            accessKeys = connectLinks.toList(),
            balance = resp.optInt("balance", 0),
            trafficUsedGb = resp.optDouble("traffic_used_gb", 0.0),
            trafficTotalGb = resp.optDouble("traffic_total_gb", 0.0),
            isUnlimited = resp.optBoolean("is_unlimited", false),
            username = resp.optString("username", siteId),
            siteId = resp.optString("site_id").ifEmpty { null } ?: siteId,
            tgId = if (resp.has("tg_id") && !resp.isNull("tg_id")) resp.getLong("tg_id") else null,
            subscriptionUrl = subscriptionUrl
        )
    }

    /**
     * Fetches the URL as raw text and returns whatever links parseSubscriptionPayload finds, which
     * may be an empty list.
     */
    suspend fun fetchSubscriptionConfigs(subscriptionUrl: String): Result<List<String>> = runCatching {
        val raw = getAbsolute(subscriptionUrl)
        parseSubscriptionPayload(raw)
    }

    /**
     * The siteId argument is sent under the "tg_id" key, as in every call below that takes a
     * siteId.
     */
    suspend fun createPayment(siteId: String, trafficGb: Int, price: Int, months: Int): Result<PaymentResult> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
            put("traffic_gb", trafficGb)
            put("price", price)
            put("months", months)
        }
        val resp = post(API_URL, "/api/create_payment", body)
        PaymentResult(
            url = resp.optString("url").ifEmpty { null },
            label = resp.optString("label").ifEmpty { null },
            error = resp.optString("error").ifEmpty { null }
        )
    }

    /**
     * success defaults to false, so a reply without the key reads as not yet paid.
     */
    suspend fun checkPayment(siteId: String, label: String): Result<Boolean> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
            put("label", label)
        }
        val resp = post(API_URL, "/api/check_payment", body)
        resp.optBoolean("success", false)
    }

    suspend fun subscribeWithBalance(siteId: String, trafficGb: Int, price: Int, months: Int): Result<SimpleResult> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
            put("traffic_gb", trafficGb)
            put("price", price)
            put("months", months)
        }
        val resp = post(API_URL, "/api/subscribe_with_balance", body)
        // optBoolean without a default also yields false when "success" is absent.
        SimpleResult(resp.optBoolean("success"), resp.optString("error").ifEmpty { null })
    }

    suspend fun createBalancePayment(siteId: String, amount: Int): Result<PaymentResult> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
            put("amount", amount)
        }
        val resp = post(API_URL, "/api/create_balance_payment", body)
        PaymentResult(
            url = resp.optString("url").ifEmpty { null },
            label = resp.optString("label").ifEmpty { null },
            error = resp.optString("error").ifEmpty { null }
        )
    }

    suspend fun checkBalancePayment(siteId: String, label: String): Result<Boolean> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
            put("label", label)
        }
        val resp = post(API_URL, "/api/check_balance_payment", body)
        resp.optBoolean("success", false)
    }

    /**
     * Each discount value is null where the server sends JSON null and an int otherwise; an empty
     * or absent map is returned as null.
     */
    suspend fun activateCode(siteId: String, code: String): Result<PromoResult> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
            put("code", code)
        }
        val resp = post(API_URL, "/api/activate_code", body)
        val discJson = resp.optJSONObject("discounts")
        val discounts = mutableMapOf<String, Int?>()
        if (discJson != null) {
            val keys = discJson.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                discounts[k] = if (discJson.isNull(k)) null else discJson.optInt(k)
            }
        }
        PromoResult(
            success = resp.optBoolean("success"),
            msg = resp.optString("msg").ifEmpty { null },
            codeType = resp.optString("code_type").ifEmpty { null },
            date = resp.optString("date").ifEmpty { null },
            discounts = discounts.ifEmpty { null }
        )
    }

    suspend fun getTrialStatus(siteId: String): Result<TrialStatus> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
        }
        val resp = post(API_URL, "/api/trial/status", body)
        TrialStatus(status = resp.optString("status", "used"))
    }

    suspend fun startTrial(siteId: String): Result<SimpleResult> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
        }
        val resp = post(API_URL, "/api/trial/start", body)
        SimpleResult(resp.optBoolean("success"), resp.optString("msg").ifEmpty { null })
    }

    suspend fun cancelSubscription(siteId: String): Result<SimpleResult> = runCatching {
        val body = JSONObject().apply { put("tg_id", siteId) }
        val resp = post(API_URL, "/api/cancel", body)
        SimpleResult(resp.optBoolean("success"), resp.optString("msg").ifEmpty { null })
    }

    suspend fun getSupportMessages(siteId: String): Result<List<SupportMessage>> = runCatching {
        val body = JSONObject().apply { put("tg_id", siteId) }
        val resp = post(API_URL, "/api/support/messages", body)
        val arr = resp.optJSONArray("messages")
        val list = mutableListOf<SupportMessage>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                list.add(SupportMessage(
                    id = obj.optLong("id"),
                    sender = obj.optString("sender"),
                    text = obj.optString("text"),
                    createdAt = obj.optString("created_at")
                ))
            }
        }
        list
    }

    /**
     * Unlike the other SimpleResult calls, success here is read from "ok" and the message from
     * "error".
     */
    suspend fun sendSupportMessage(siteId: String, text: String): Result<SimpleResult> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", siteId)
            put("text", text)
        }
        val resp = post(API_URL, "/api/support/send", body)
        SimpleResult(resp.optBoolean("ok"), resp.optString("error").ifEmpty { null })
    }

    suspend fun getSupportUnread(siteId: String): Result<Int> = runCatching {
        val body = JSONObject().apply { put("tg_id", siteId) }
        val resp = post(API_URL, "/api/support/unread", body)
        resp.optInt("unread", 0)
    }

    /**
     * code_type is always sent as "subscription"; the other fields are passed through unchecked.
     */
    suspend fun adminCreateCode(
        adminSiteId: String,
        codeName: String,
        uses: Int,
        durationVal: Int,
        durationUnit: String,
        trafficGb: Int
    ): Result<SimpleResult> = runCatching {
        val body = JSONObject().apply {
            put("tg_id", adminSiteId)
            put("code_name", codeName)
            put("uses", uses)
            put("code_type", "subscription")
            put("duration_val", durationVal)
            put("duration_unit", durationUnit)
            put("traffic_gb", trafficGb)
        }
        val resp = post(API_URL, "/api/admin/create_code", body)
        SimpleResult(resp.optBoolean("success"), resp.optString("msg").ifEmpty { null })
    }

    private fun looksLikeSubscriptionUrl(value: String): Boolean {
        return value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)
    }

    private fun isVeldaLinAppCompatible(link: String): Boolean {
        return true
    }

    /**
     * Links found in the raw text win, and decoding is tried only when none are found.
     */
    private fun parseSubscriptionPayload(rawPayload: String): List<String> {
        val directLinks = extractProtocolLinks(rawPayload)
        if (directLinks.isNotEmpty()) {
            return directLinks
        }

        val decoded = decodeSubscriptionPayload(rawPayload.trim()) ?: return emptyList()
        return extractProtocolLinks(decoded)
    }

    /**
     * Undoes HTML-escaped ampersands and JSON-escaped slashes before matching, so links copied
     * from HTML or JSON text still parse.
     */
    private fun extractProtocolLinks(raw: String): List<String> {
        val normalized = raw
            .replace("&amp;", "&")
            .replace("\\/", "/")
        val links = Regex("(?i)\\b(?:vless|vmess|trojan|ss)://[^\\s\"'<>]+")
            .findAll(normalized)
            .map { it.value.trim().trimEnd(',', ';', ')') }
            .distinct()
            .filter { it.isNotBlank() }
            .toList()

        // Only a warning is logged and an empty list is returned; getUser then keeps the original
        // candidate.
        if (links.isEmpty()) {
            Log.w(TAG, "No protocol links found in payload fragment of length ${normalized.length}")
        }

        return links
    }

    /**
     * Removes line breaks and spaces that split Base64 text over several lines; an input that is
     * blank after this returns null.
     */
    private fun decodeSubscriptionPayload(raw: String): String? {
        val compact = raw.replace("\n", "").replace("\r", "").replace(" ", "").trim()
        if (compact.isEmpty()) {
            return null
        }

        // Adds '=' padding up to a multiple of four: a 6-character input gives an 8-character
        // candidate with two '='. When the length is already a multiple of four, distinct leaves a
        // single candidate.
        val paddedCandidates = listOf(
            compact,
            compact.padEnd((compact.length + 3) / 4 * 4, '=')
        ).distinct()

        // For each candidate, standard Base64 is tried first and then the URL-safe alphabet; the
        // first decode that does not throw is returned as UTF-8 text.
        for (candidate in paddedCandidates) {
            try {
                val decoded = Base64.decode(candidate, Base64.DEFAULT)
                return String(decoded, Charsets.UTF_8)
            } catch (_: Exception) {
                try {
                    val decoded = Base64.decode(candidate, Base64.URL_SAFE or Base64.NO_WRAP)
                    return String(decoded, Charsets.UTF_8)
                } catch (_: Exception) {
                }
            }
        }

        return null
    }

    /**
     * The reply must be a JSON object; an array or plain text makes the JSONObject constructor
     * throw, which fails the caller's Result.
     */
    private suspend fun get(base: String, path: String): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns the body as raw text because subscription payloads are not JSON.
     */
    private suspend fun getAbsolute(url: String): String = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Sends the body as UTF-8 JSON and parses the reply the same way as get.
     */
    private suspend fun post(base: String, path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // use closes the output stream, completing the request body before the response is
            // read.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
