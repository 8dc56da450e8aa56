/*
 * Persists login state, the vibration setting, the last VPN key, the selected protocol and a JSON
 * snapshot of user data in a Preferences DataStore reached through context.dataStore. Writes are
 * suspend edit calls, while reads are either one-shot lookups via first() or Flows that emit again
 * on every change. Site-id reads are gated on the login flag, so they return null whenever the
 * flag is not true. Protocol selection is written to AppVpnStateStore as well as to the DataStore.
 */
package com.veldalin.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.veldalin.api.UserData
import com.veldalin.vpn.AppVpnStateStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class DataStoreManager(private val context: Context) {

    companion object {
        private val SITE_ID_KEY = stringPreferencesKey("site_id")
        private val USERNAME_KEY = stringPreferencesKey("username")
        private val TG_ID_KEY = longPreferencesKey("tg_id")
        private val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        private val VIBRATION_KEY = booleanPreferencesKey("vibration_enabled")
        private val VPN_KEY_KEY = stringPreferencesKey("last_vpn_key")
        private val USER_DATA_KEY = stringPreferencesKey("cached_user_data")
        private val PROTOCOL_KEY = stringPreferencesKey("selected_protocol_key")
    }

    /**
     * A null tgId leaves any tgId stored earlier in place instead of clearing it.
     */
    suspend fun saveUser(siteId: String, username: String, tgId: Long? = null) {
        context.dataStore.edit { prefs ->
            prefs[SITE_ID_KEY] = siteId
            prefs[USERNAME_KEY] = username
            prefs[IS_LOGGED_IN] = true
            tgId?.let { prefs[TG_ID_KEY] = it }
        }
    }

    suspend fun saveTgId(tgId: Long) {
        context.dataStore.edit { it[TG_ID_KEY] = tgId }
    }

    /**
     * The flag is set to false rather than removed, so isLoggedIn emits false. The vibration and
     * protocol keys are not touched, so they survive logout.
     */
    suspend fun logout() {
        context.dataStore.edit { prefs ->
            prefs[IS_LOGGED_IN] = false
            prefs.remove(SITE_ID_KEY)
            prefs.remove(USERNAME_KEY)
            prefs.remove(TG_ID_KEY)
            prefs.remove(VPN_KEY_KEY)
            prefs.remove(USER_DATA_KEY)
        }
    }

    /**
     * A missing flag, as on a fresh install, reads as false.
     */
    fun isLoggedIn(): Flow<Boolean> = context.dataStore.data.map { it[IS_LOGGED_IN] ?: false }

    suspend fun getSiteId(): String? {
        val prefs = context.dataStore.data.first()
        // Проверяем что логин сохранён — иначе мусор не возвращаем
        return if (prefs[IS_LOGGED_IN] == true) prefs[SITE_ID_KEY] else null
    }
    /**
     * Unlike getSiteId, this read and getTgId are not gated on the login flag. After logout they
     * return null only because logout removed their keys.
     */
    suspend fun getUsername(): String? = context.dataStore.data.first()[USERNAME_KEY]
    suspend fun getTgId(): Long? = context.dataStore.data.first()[TG_ID_KEY]

    fun siteIdFlow(): Flow<String?> =
        context.dataStore.data.map { prefs ->
            if (prefs[IS_LOGGED_IN] == true) prefs[SITE_ID_KEY] else null
        }

    fun usernameFlow(): Flow<String?> =
        context.dataStore.data.map { it[USERNAME_KEY] }

    /**
     * Vibration counts as enabled until setVibration has stored a value.
     */
    fun vibrationFlow(): Flow<Boolean> = context.dataStore.data.map { it[VIBRATION_KEY] ?: true }
    suspend fun setVibration(enabled: Boolean) {
        context.dataStore.edit { it[VIBRATION_KEY] = enabled }
    }

    suspend fun saveVpnKey(key: String) {
        context.dataStore.edit { it[VPN_KEY_KEY] = key }
    }
    suspend fun getVpnKey(): String? = context.dataStore.data.first()[VPN_KEY_KEY]

    fun selectedProtocolFlow(): Flow<String?> = context.dataStore.data.map { it[PROTOCOL_KEY] }
    suspend fun setSelectedProtocol(key: String) {
        // AppVpnStateStore is updated before the DataStore edit runs, so it already holds the key
        // if the edit throws.
        AppVpnStateStore.setSelectedProtocolKey(context, key)
        context.dataStore.edit { it[PROTOCOL_KEY] = key }
    }

    /**
     * Each call overwrites the whole snapshot under one key. getUserData reads it back and checks
     * its siteId against the caller's.
     */
    suspend fun saveUserData(userData: UserData) {
        context.dataStore.edit { prefs ->
            prefs[USER_DATA_KEY] = JSONObject().apply {
                put("active", userData.active)
                put("expiresAt", userData.expiresAt)
                put("accessKeys", JSONArray(userData.accessKeys))
                put("balance", userData.balance)
                put("trafficUsedGb", userData.trafficUsedGb)
                put("trafficTotalGb", userData.trafficTotalGb)
                put("isUnlimited", userData.isUnlimited)
                put("username", userData.username)
                put("siteId", userData.siteId)
                put("tgId", userData.tgId)
                put("subscriptionUrl", userData.subscriptionUrl)
            }.toString()
        }
    }

    suspend fun getUserData(siteId: String): UserData? {
        // Returns null when no snapshot has been saved yet.
        val raw = context.dataStore.data.first()[USER_DATA_KEY] ?: return null
        // Any parse failure, such as malformed JSON or a tgId that getLong cannot read, yields
        // null through getOrNull instead of throwing.
        return runCatching {
            val json = JSONObject(raw)
            // A missing or blank siteId marks a snapshot with no owner, and such a snapshot is
            // accepted for any caller.
            val cachedSiteId = json.optString("siteId").ifBlank { null }
            // Cached data belongs to another account
            if (cachedSiteId != null && cachedSiteId != siteId) return null
            val keysArray = json.optJSONArray("accessKeys")
            // Blank entries are dropped, so ["a", "", "b"] becomes [a, b]. A missing array gives
            // an empty list.
            val keys = buildList {
                if (keysArray != null) {
                    repeat(keysArray.length()) { i ->
                        val value = keysArray.optString(i)
                        if (value.isNotBlank()) add(value)
                    }
                }
            }
            // Missing fields fall back to the defaults below. username and siteId fall back to the
            // siteId argument, and tgId is set only when the key exists and is not JSON null.
            UserData(
                active = json.optBoolean("active", false),
                expiresAt = json.optString("expiresAt", "-"),
                accessKeys = keys,
                balance = json.optInt("balance", 0),
                trafficUsedGb = json.optDouble("trafficUsedGb", 0.0),
                trafficTotalGb = json.optDouble("trafficTotalGb", 0.0),
                isUnlimited = json.optBoolean("isUnlimited", false),
                username = json.optString("username", siteId),
                siteId = cachedSiteId ?: siteId,
                tgId = if (json.has("tgId") && !json.isNull("tgId")) json.getLong("tgId") else null,
                subscriptionUrl = json.optString("subscriptionUrl").ifBlank { null }
            )
        }.getOrNull()
    }
}
