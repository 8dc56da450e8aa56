// StubServer: a stand-in for the VeldaLin backend (auth, account, payments, codes, trial, support, admin),
// plus plain stand-ins for the Telegram bot, the payment page and the support operator.
// Used by the tests and the start command; all state lives in memory, every answer is computed from it.
package com.veldalin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer(
    val adminTgId: Long,
    val locations: List<Pair<String, String>> = listOf(
        "Нидерланды" to "nl.veldalin.test:443",
        "Германия" to "de.veldalin.test:443",
    ),
) {
    private class Account(val siteId: String, val username: String, val password: String) {
        var tgId: Long? = null
        var tgName = ""
        var balance = 0
        var expiry: LocalDateTime? = null
        var trafficGb = 0 // 0 = unlimited
        val uuid: String = UUID.randomUUID().toString()
        var trialUsed = false
        val subToken = hex(16)
        val messages = mutableListOf<Message>()
        fun active(now: LocalDateTime = LocalDateTime.now()) = expiry?.isAfter(now) == true
    }

    private class Message(val id: Long, val sender: String, val text: String, val createdAt: String, var read: Boolean)

    private class Code(
        val name: String,
        val type: String,
        var usesLeft: Int,
        val duration: Duration,
        val trafficGb: Int,
        val discounts: Map<String, Int>,
    ) {
        val usedBy = mutableSetOf<String>()
    }

    private class Payment(val siteId: String, val kind: String, val trafficGb: Int, val price: Int, val months: Int) {
        var paid = false
        var applied = false
    }

    private class Confirmation(val tgId: Long, val tgName: String)

    private class Reply(val code: Int, val type: String, val body: String)

    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val loginTokens = HashMap<String, Confirmation?>() // null = created, not yet confirmed
    private val codes = HashMap<String, Code>() // key: trimmed lower-case name
    private val payments = HashMap<String, Payment>()
    private var nextSiteId = 100001L
    private var nextMessageId = 1L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    fun start(): StubServer {
        check(server == null) { "StubServer already started" }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = pool
        s.start()
        server = s
        executor = pool
        return this
    }

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "StubServer not started" }.address.port}"

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // --- Telegram bot stand-in ---

    fun linkTelegram(siteId: String, tgId: Long) {
        synchronized(lock) {
            val a = requireNotNull(accounts[siteId]) { "No account $siteId" }
            accounts.values.filter { it !== a && it.tgId == tgId }.forEach { it.tgId = null }
            a.tgId = tgId
        }
    }

    fun confirmToken(token: String, tgId: Long, tgName: String) {
        synchronized(lock) {
            require(token in loginTokens) { "Unknown login token $token" }
            loginTokens[token] = Confirmation(tgId, tgName)
            byTgId(tgId)?.tgName = tgName
        }
    }

    // --- payment page stand-in ---

    fun markPaid(label: String) {
        synchronized(lock) {
            val p = requireNotNull(payments[label]) { "Unknown payment $label" }
            p.paid = true
            if (p.applied) return
            p.applied = true
            val a = accounts.getValue(p.siteId)
            if (p.kind == SUB) grant(a, months(p.months), p.trafficGb) else a.balance += p.price
        }
    }

    // --- support operator stand-in ---

    fun addSupportReply(siteId: String, text: String) {
        synchronized(lock) {
            val a = requireNotNull(accounts[siteId]) { "No account $siteId" }
            addMessage(a, "support", text)
        }
    }

    fun addDiscountCode(name: String, uses: Int, discounts: Map<String, Int>) {
        synchronized(lock) {
            require(name.isNotBlank() && codeKey(name) !in codes) { "Bad or existing code name: $name" }
            codes[codeKey(name)] = Code(name.trim(), "discount", uses, Duration.ZERO, 0, discounts.toMap())
        }
    }

    // --- HTTP plumbing ---

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            when (ex.requestMethod.uppercase()) {
                "GET" -> synchronized(lock) { get(path) }
                "POST" -> {
                    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = JSONObject(text.ifBlank { "{}" })
                    synchronized(lock) { post(path, body) }?.let(::jsonReply)
                }
                else -> null
            } ?: jsonReply(obj("error" to "Not found"), 404)
        } catch (e: JSONException) {
            jsonReply(obj("error" to "Bad JSON: ${e.message}"), 400)
        } catch (e: Exception) {
            jsonReply(obj("error" to "${e::class.java.simpleName}: ${e.message}"), 500)
        }
        try {
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun get(path: String): Reply? {
        if (path == "/api/auth/create_token") return jsonReply(createToken())
        tail(path, "/api/auth/check_token/")?.let { return jsonReply(checkToken(it)) }
        tail(path, "/api/user/")?.let { return user(it)?.let(::jsonReply) }
        tail(path, "/sub/")?.let { return subscription(it) }
        tail(path, "/pay/")?.let { return payPage(it) }
        return null
    }

    private fun post(path: String, b: JSONObject): JSONObject? = when (path) {
        "/api/auth/register" -> register(b)
        "/api/auth/login" -> login(b)
        "/api/create_payment" -> createPayment(b, SUB)
        "/api/create_balance_payment" -> createPayment(b, BALANCE)
        "/api/check_payment" -> checkPayment(b, SUB)
        "/api/check_balance_payment" -> checkPayment(b, BALANCE)
        "/api/subscribe_with_balance" -> subscribeWithBalance(b)
        "/api/activate_code" -> activateCode(b)
        "/api/trial/status" -> trialStatus(b)
        "/api/trial/start" -> startTrial(b)
        "/api/cancel" -> cancel(b)
        "/api/support/messages" -> supportMessages(b)
        "/api/support/send" -> supportSend(b)
        "/api/support/unread" -> supportUnread(b)
        "/api/admin/create_code" -> createCode(b)
        else -> null
    }

    // --- auth ---

    private fun register(b: JSONObject): JSONObject {
        val name = b.optString("username").trim()
        val password = b.optString("password")
        if (name.isNotEmpty() && byName(name) != null) return obj("ok" to false, "error" to "Имя пользователя уже занято")
        if (name.isEmpty()) return obj("ok" to false, "error" to "Введите имя пользователя")
        if (password.length < 6) return obj("ok" to false, "error" to "Пароль должен быть не короче 6 символов")
        val a = Account((nextSiteId++).toString(), name, password)
        accounts[a.siteId] = a
        return obj("ok" to true, "site_id" to a.siteId, "username" to a.username)
    }

    private fun login(b: JSONObject): JSONObject {
        val a = byName(b.optString("username").trim())?.takeIf { it.password == b.optString("password") }
            ?: return obj("ok" to false, "error" to "Неверное имя пользователя или пароль")
        return obj("ok" to true, "site_id" to a.siteId, "username" to a.username, "tg_id" to a.tgId)
    }

    private fun createToken(): JSONObject {
        val token = hex(16)
        loginTokens[token] = null
        return obj("token" to token)
    }

    private fun checkToken(token: String): JSONObject {
        val c = loginTokens[token] ?: return obj("ok" to false)
        val a = byTgId(c.tgId)
            ?: return obj("ok" to false, "need_register" to true, "tg_id" to c.tgId, "tg_name" to c.tgName)
        return obj("ok" to true, "site_id" to a.siteId, "tg_id" to c.tgId, "tg_name" to c.tgName, "username" to a.username)
    }

    // --- account and keys ---

    private fun user(siteId: String): JSONObject? {
        val a = accounts[siteId] ?: return null
        val active = a.active()
        val keys = JSONArray()
        if (active) keys.put(obj("subscription_url" to "$baseUrl/sub/${a.subToken}"))
        return obj(
            "active" to if (active) 1 else 0,
            "expires_at" to (a.expiry?.format(EXPIRY_FORMAT) ?: "-"),
            "access_keys" to keys,
            "balance" to a.balance,
            "traffic_used_gb" to 0.0,
            "traffic_total_gb" to a.trafficGb.toDouble(),
            "is_unlimited" to (active && a.trafficGb == 0),
            "username" to a.username,
            "site_id" to a.siteId,
            "tg_id" to a.tgId,
        )
    }

    private fun subscription(token: String): Reply? {
        val a = accounts.values.find { it.subToken == token } ?: return null
        val links = if (!a.active()) "" else locations.joinToString("\n") { (name, address) ->
            val fragment = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
            "vless://${a.uuid}@$address?encryption=none&security=reality&type=tcp#$fragment"
        }
        return Reply(200, "text/plain; charset=UTF-8", Base64.getEncoder().encodeToString(links.toByteArray(Charsets.UTF_8)))
    }

    // --- payments ---

    private fun createPayment(b: JSONObject, kind: String): JSONObject {
        val a = account(b) ?: return obj("error" to NO_ACCOUNT)
        val p = if (kind == SUB) {
            Payment(a.siteId, SUB, b.optInt("traffic_gb").coerceAtLeast(0), b.optInt("price"), b.optInt("months"))
        } else {
            Payment(a.siteId, BALANCE, 0, b.optInt("amount"), 0)
        }
        if (p.price <= 0) return obj("error" to "Неверная сумма")
        val label = hex(12)
        payments[label] = p
        return obj("url" to "$baseUrl/pay/$label", "label" to label)
    }

    private fun checkPayment(b: JSONObject, kind: String): JSONObject {
        val a = account(b) ?: return obj("success" to false, "error" to NO_ACCOUNT)
        val p = payments[b.optString("label")]
        return obj("success" to (p != null && p.siteId == a.siteId && p.kind == kind && p.paid))
    }

    private fun payPage(label: String): Reply? {
        val p = payments[label] ?: return null
        val what = if (p.kind == SUB) "Подписка на ${maxOf(1, p.months)} мес." else "Пополнение баланса"
        val status = if (p.paid) "Оплачено" else "Ожидает оплаты"
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Оплата</title></head>" +
            "<body><h1>$what</h1><p>Сумма: ${p.price} ₽</p><p>Статус: $status</p><p>Счёт $label</p></body></html>"
        return Reply(200, "text/html; charset=UTF-8", html)
    }

    private fun subscribeWithBalance(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("success" to false, "error" to NO_ACCOUNT)
        val price = b.optInt("price")
        if (price <= 0) return obj("success" to false, "error" to "Неверная сумма")
        if (a.balance < price) return obj("success" to false, "error" to "Недостаточно средств на балансе")
        a.balance -= price
        grant(a, months(b.optInt("months")), b.optInt("traffic_gb"))
        return obj("success" to true)
    }

    // --- codes, trial, cancel ---

    private fun activateCode(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("success" to false, "msg" to NO_ACCOUNT)
        val code = codes[codeKey(b.optString("code"))] ?: return obj("success" to false, "msg" to "Не найден такой промокод")
        if (code.usesLeft <= 0) return obj("success" to false, "msg" to "Не осталось активаций этого кода")
        if (a.siteId in code.usedBy) return obj("success" to false, "msg" to "Не удалось: код уже активирован")
        code.usesLeft--
        code.usedBy += a.siteId
        if (code.type == "discount") {
            return obj("success" to true, "code_type" to "discount", "discounts" to JSONObject(code.discounts))
        }
        grant(a, code.duration, code.trafficGb)
        return obj("success" to true, "code_type" to "subscription", "date" to a.expiry!!.format(EXPIRY_FORMAT))
    }

    private fun trialStatus(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("error" to NO_ACCOUNT)
        return obj("status" to if (a.trialUsed) "used" else if (a.active()) "active" else "available")
    }

    private fun startTrial(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("success" to false, "msg" to NO_ACCOUNT)
        if (a.trialUsed) return obj("success" to false, "msg" to "Пробный период уже использован")
        if (a.active()) return obj("success" to false, "msg" to "Пробный период недоступен: подписка уже активна")
        grant(a, Duration.ofDays(3), 10)
        a.trialUsed = true
        return obj("success" to true, "msg" to "Пробный период активирован на 3 дня")
    }

    private fun cancel(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("success" to false, "msg" to NO_ACCOUNT)
        if (!a.active()) return obj("success" to false, "msg" to "Нет активной подписки")
        a.expiry = LocalDateTime.now()
        a.trafficGb = 0
        return obj("success" to true, "msg" to "Подписка отменена")
    }

    // --- support ---

    private fun supportMessages(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("messages" to JSONArray(), "error" to NO_ACCOUNT)
        val arr = JSONArray()
        for (m in a.messages) {
            arr.put(obj("id" to m.id, "sender" to m.sender, "text" to m.text, "created_at" to m.createdAt))
            if (m.sender == "support") m.read = true
        }
        return obj("messages" to arr)
    }

    private fun supportSend(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("ok" to false, "error" to NO_ACCOUNT)
        val text = b.optString("text")
        if (text.isBlank()) return obj("ok" to false, "error" to "Пустое сообщение")
        addMessage(a, "user", text)
        return obj("ok" to true)
    }

    private fun supportUnread(b: JSONObject): JSONObject {
        val a = account(b) ?: return obj("unread" to 0, "error" to NO_ACCOUNT)
        return obj("unread" to a.messages.count { it.sender == "support" && !it.read })
    }

    // --- admin ---

    private fun createCode(b: JSONObject): JSONObject {
        val id = b.optString("tg_id").trim()
        val caller = accounts[id] ?: id.toLongOrNull()?.let { byTgId(it) }
        if (caller?.tgId != adminTgId) return obj("success" to false, "msg" to "Нет доступа")
        val name = b.optString("code_name").trim()
        val uses = b.optInt("uses")
        val type = b.optString("code_type", "subscription")
        val amount = b.optInt("duration_val").toLong()
        if (name.isEmpty()) return obj("success" to false, "msg" to "Пустое название")
        if (uses < 1) return obj("success" to false, "msg" to "Неверное число активаций")
        if (codeKey(name) in codes) return obj("success" to false, "msg" to "Такой код уже существует")
        val duration = when (b.optString("duration_unit").trim()) {
            "d" -> Duration.ofDays(amount)
            "h" -> Duration.ofHours(amount)
            "m" -> Duration.ofDays(30 * amount)
            else -> return obj("success" to false, "msg" to "Неверная единица")
        }
        if (type != "subscription" && type != "discount") return obj("success" to false, "msg" to "Неверный тип кода")
        codes[codeKey(name)] = Code(name, type, uses, duration, b.optInt("traffic_gb").coerceAtLeast(0), emptyMap())
        return obj("success" to true, "msg" to "Код создан")
    }

    // --- state helpers (call with the lock held) ---

    private fun account(b: JSONObject): Account? = accounts[b.optString("tg_id").trim()]

    private fun byName(name: String) = accounts.values.find { it.username.equals(name, ignoreCase = true) }

    private fun byTgId(tgId: Long) = accounts.values.find { it.tgId == tgId }

    // Shared rule: expiry extends from max(now, expiry); unlimited wins, limited traffic adds up while active.
    private fun grant(a: Account, duration: Duration, trafficGb: Int) {
        val now = LocalDateTime.now()
        val wasActive = a.active(now)
        a.expiry = (if (wasActive) a.expiry!! else now).plus(duration)
        a.trafficGb = when {
            trafficGb <= 0 -> 0
            wasActive && a.trafficGb > 0 -> a.trafficGb + trafficGb
            else -> trafficGb
        }
    }

    private fun addMessage(a: Account, sender: String, text: String) {
        val created = LocalDateTime.now().format(MESSAGE_FORMAT)
        a.messages += Message(nextMessageId++, sender, text, created, read = sender != "support")
    }

    private companion object {
        const val SUB = "subscription"
        const val BALANCE = "balance"
        const val NO_ACCOUNT = "Аккаунт не найден"
        val EXPIRY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val MESSAGE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        val random = SecureRandom()

        fun hex(bytes: Int): String {
            val b = ByteArray(bytes)
            synchronized(random) { random.nextBytes(b) }
            return b.joinToString("") { "%02x".format(it) }
        }

        fun months(n: Int): Duration = Duration.ofDays(30L * maxOf(1, n))

        fun codeKey(name: String) = name.trim().lowercase()

        fun tail(path: String, prefix: String): String? {
            if (!path.startsWith(prefix)) return null
            val rest = path.substring(prefix.length)
            return if (rest.isEmpty() || '/' in rest) null else URLDecoder.decode(rest, "UTF-8")
        }

        fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
            for ((k, v) in pairs) if (v != null) put(k, v)
        }

        fun jsonReply(o: JSONObject, code: Int = 200) = Reply(code, "application/json; charset=UTF-8", o.toString())
    }
}
