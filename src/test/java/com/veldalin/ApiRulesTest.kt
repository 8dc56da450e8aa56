/*
 * Checks how VeldaLinApi.getUser turns a user JSON into UserData. Each test runs a real HTTP
 * server on a free local port and points the API at it through the "veldalin.api.url" system
 * property. Subscription bodies are served from extra paths on the same server. The first test
 * traces how every form of access key is expanded, decoded, deduplicated and ordered. The second
 * pins the default for each missing field.
 */
package com.veldalin

import com.sun.net.httpserver.HttpServer
import com.veldalin.api.UserData
import com.veldalin.api.VeldaLinApi
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private lateinit var http: HttpServer
    private lateinit var base: String

    /**
     * Each path answers 200 with a fixed body, and the content length is set from the encoded byte
     * count.
     */
    private fun serve(path: String, body: String) = http.createContext(path) { ex ->
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, and the real port is read back for the base
        // URL.
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        base = "http://127.0.0.1:${http.address.port}"
        // This must be set before any API call in the test.
        System.setProperty("veldalin.api.url", base)
    }

    @After
    fun stop() = http.stop(0)

    @Test
    fun accessKeysAreExpandedFromTextLinksAndSubscriptions() {
        // The &amp; in this body is expected to come back as &, and the B link here duplicates one
        // given inline.
        serve("/sub/plain", "vless://c@h3:443?type=ws&amp;path=%2F#C\ntrojan://b@h2:443#B\n")
        // This subscription is base64 text, decoded before it is split into lines.
        serve("/sub/b64", Base64.getEncoder().encodeToString("ss://ZGQ@h4:8388#D\nvless://e@h5:443#E".toByteArray()))
        // Keys come as a comma-joined string, a link object, a subscription_url object, a url
        // object and a blank string.
        serve("/api/user/u1", """{"active": 1, "expires_at": "2030-01-01", "balance": 42,
            "traffic_used_gb": 1.5, "traffic_total_gb": 10, "is_unlimited": true, "username": "neo", "tg_id": 77,
            "access_keys": ["vless://a@h1:443#A, trojan://b@h2:443#B", {"link": "vless://f@h6:443#F"},
            {"subscription_url": "$base/sub/plain"}, {"url": "$base/sub/b64"}, "  "]}""")
        val user = runBlocking { VeldaLinApi.getUser("u1").getOrThrow() }
        // Expected order: inline keys A, B and F first, then C from the plain list (its B is not
        // repeated), then D and E from the base64 list; the blank string is dropped.
        val keys = listOf(
            "vless://a@h1:443#A", "trojan://b@h2:443#B", "vless://f@h6:443#F",
            "vless://c@h3:443?type=ws&path=%2F#C", "ss://ZGQ@h4:8388#D", "vless://e@h5:443#E",
        )
        // active 1 becomes true and traffic_total 10 becomes 10.0. The site id falls back to the
        // requested "u1", and the last field keeps the first subscription url.
        assertEquals(
            UserData(true, "2030-01-01", keys, 42, 1.5, 10.0, true, "neo", "u1", 77L, "$base/sub/plain"),
            user,
        )
    }

    @Test
    fun absentFieldsFallBackToDefaults() {
        // Only active, site_id and a null tg_id are present.
        serve("/api/user/u2", """{"active": 0, "site_id": "real", "tg_id": null}""")
        // Missing values default to "-" for the expiry, an empty key list, zeros and false. The
        // username falls back to the requested id "u2", while site_id comes from the body.
        assertEquals(
            UserData(false, "-", emptyList(), 0, 0.0, 0.0, false, "u2", "real", null, null),
            runBlocking { VeldaLinApi.getUser("u2").getOrThrow() },
        )
    }
}
