/*
 * Holds sign-in state for the UI as read-only StateFlows and drives three ways in: registration,
 * password login, and Telegram login through a server-issued token that is polled until confirmed.
 * Each successful path saves the user through DataStoreManager, publishes the site id, name and
 * Telegram id, then sets loginState to Success. The init collector mirrors the stored logged-in
 * flag and reloads the stored user fields whenever it turns true. At most one polling coroutine
 * runs, tracked in pollJob so that cancelLogin or a new Telegram attempt can stop it.
 */
package com.veldalin.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.veldalin.api.VeldaLinApi
import com.veldalin.data.DataStoreManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    val dataStore = DataStoreManager(application)

    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    /**
     * Null means the stored flag has not been read yet, which is distinct from false.
     */
    private val _isLoggedIn = MutableStateFlow<Boolean?>(null)
    val isLoggedIn: StateFlow<Boolean?> = _isLoggedIn.asStateFlow()

    private val _siteId = MutableStateFlow<String?>(null)
    val siteId: StateFlow<String?> = _siteId.asStateFlow()

    private val _username = MutableStateFlow<String?>(null)
    val username: StateFlow<String?> = _username.asStateFlow()

    private val _tgId = MutableStateFlow<Long?>(null)
    val tgId: StateFlow<Long?> = _tgId.asStateFlow()

    private val ADMIN_TG_ID = 1427882908L

    private val BOT_USERNAME = "example_auth_robot"

    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            // The collector runs for the life of viewModelScope; a false emission leaves the
            // cached fields untouched, so logout clears them itself.
            dataStore.isLoggedIn().collect { logged ->
                _isLoggedIn.value = logged
                if (logged) {
                    _siteId.value   = dataStore.getSiteId()
                    _username.value = dataStore.getUsername()
                    _tgId.value     = dataStore.getTgId()
                }
            }
        }
    }

    /**
     * Returns false while tgId is null, for example before the collector has loaded it or after a
     * registration.
     */
    fun isAdmin(): Boolean = _tgId.value == ADMIN_TG_ID

    // ── Регистрация (логин + пароль) ─────────────────────────────
    fun register(username: String, password: String, onError: (String) -> Unit) {
        // Loading is published before the network call; every branch below replaces it with Idle
        // or Success.
        _loginState.value = LoginState.Loading
        viewModelScope.launch {
            val result = VeldaLinApi.register(username, password)
            // Success needs both ok and a non-null siteId; an ok response without siteId goes to
            // the error branch. Registration saves no Telegram id, so tgId keeps its previous
            // value.
            result.fold(
                onSuccess = { resp ->
                    if (resp.ok && resp.siteId != null) {
                        // Falls back to the typed username when the server omits one.
                        val name = resp.username ?: username
                        dataStore.saveUser(resp.siteId, name)
                        _siteId.value   = resp.siteId
                        _username.value = name
                        _loginState.value = LoginState.Success
                    } else {
                        _loginState.value = LoginState.Idle
                        onError(resp.error ?: "Ошибка регистрации")
                    }
                },
                onFailure = { e ->
                    _loginState.value = LoginState.Idle
                    onError("Ошибка сети: ${e.message}")
                }
            )
        }
    }

    // ── Вход по паролю ────────────────────────────────────────────
    fun loginWithPassword(username: String, password: String, onError: (String) -> Unit) {
        _loginState.value = LoginState.Loading
        viewModelScope.launch {
            val result = VeldaLinApi.loginWithPassword(username, password)
            result.fold(
                onSuccess = { resp ->
                    if (resp.ok && resp.siteId != null) {
                        val name = resp.username ?: username
                        // Unlike register, the Telegram id from the response is saved and
                        // published too, even when it is null.
                        dataStore.saveUser(resp.siteId, name, resp.tgId)
                        _siteId.value   = resp.siteId
                        _username.value = name
                        _tgId.value     = resp.tgId  // обновляем вместе с остальным состоянием
                        _loginState.value = LoginState.Success
                    } else {
                        _loginState.value = LoginState.Idle
                        onError(resp.error ?: "Неверное имя или пароль")
                    }
                },
                onFailure = { e ->
                    _loginState.value = LoginState.Idle
                    onError("Ошибка сети: ${e.message}")
                }
            )
        }
    }

    // ── Вход через Telegram ───────────────────────────────────────
    fun startTelegramLogin() {
        _loginState.value = LoginState.Loading
        viewModelScope.launch {
            val result = VeldaLinApi.createLoginToken()
            // A failed token request ends in Error rather than Idle with a callback, as the
            // password paths do. On success the state carries the token and a bot link whose start
            // parameter is login_ followed by the token.
            result.fold(
                onSuccess = { resp ->
                    val botUrl = "https://t.me/$BOT_USERNAME?start=login_${resp.token}"
                    _loginState.value = LoginState.WaitingTg(resp.token, botUrl)
                    startPolling(resp.token)
                },
                onFailure = { e ->
                    _loginState.value = LoginState.Error("Ошибка соединения:\n${e.message}")
                }
            )
        }
    }

    /**
     * Cancelling the previous job first keeps two pollers from writing the same state. Each of the
     * 120 attempts waits 2000 ms first, giving about 240 seconds in total.
     */
    private fun startPolling(token: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            repeat(120) { // ~4 минуты
                delay(2000)
                val result = VeldaLinApi.checkLoginToken(token)
                // Network failures and responses that are neither confirmed nor needRegister are
                // ignored, and the next attempt follows.
                result.fold(
                    onSuccess = { resp ->
                        if (resp.ok && resp.siteId != null) {
                            // The name is chosen from username, then tgName, then the literal
                            // "User".
                            val name = resp.username ?: resp.tgName ?: "User"
                            dataStore.saveUser(resp.siteId, name, resp.tgId)
                            _siteId.value   = resp.siteId
                            _username.value = name
                            _tgId.value     = resp.tgId
                            _loginState.value = LoginState.Success
                            pollJob?.cancel()
                        } else if (resp.needRegister) {
                            _loginState.value = LoginState.Error(
                                "Аккаунт для этого Telegram не найден. " +
                                "Зарегистрируйтесь или войдите по логину и паролю."
                            )
                            // Cancelling from inside the job makes the next delay throw, so the
                            // loop ends without reaching the timeout branch and this message
                            // stays.
                            pollJob?.cancel()
                        }
                    },
                    onFailure = {}
                )
                if (_loginState.value is LoginState.Success) return@launch
            }
            // Reached only when all 120 attempts finish without a confirmed login or a
            // needRegister answer.
            if (_loginState.value !is LoginState.Success) {
                _loginState.value = LoginState.Error("Время ожидания вышло.\nПопробуйте снова.")
            }
        }
    }

    /**
     * Stops polling and resets the UI state; stored user data is left as it is.
     */
    fun cancelLogin() {
        pollJob?.cancel()
        _loginState.value = LoginState.Idle
    }

    fun logout() {
        // Stored data is cleared first, then every in-memory field is reset, and isLoggedIn is set
        // to false directly instead of waiting for the collector.
        viewModelScope.launch {
            dataStore.logout()
            _siteId.value    = null
            _username.value  = null
            _tgId.value      = null
            _loginState.value = LoginState.Idle
            _isLoggedIn.value = false
        }
    }
}
