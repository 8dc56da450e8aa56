/*
 * Holds one site's account and payment state and exposes it as read-only StateFlows backed by
 * private mutable ones. User data is first restored from storage and then replaced by server
 * responses, each of which goes through applyFreshUser. That method merges access keys, saves the
 * result and may start a short reload loop. Payment flows move a PayState from Loading to
 * PendingPayment, which carries a URL and a label, then poll the server until it reports payment.
 * All work runs in viewModelScope, so every loop and request ends when the ViewModel is cleared.
 */
package com.veldalin.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veldalin.api.VeldaLinApi
import com.veldalin.api.UserData
import com.veldalin.data.DataStoreManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application can be passed to the storage manager.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val dataStore = DataStoreManager(application)

    private val _userData = MutableStateFlow<UserData?>(null)
    val userData: StateFlow<UserData?> = _userData.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isCacheReady = MutableStateFlow(false)
    val isCacheReady: StateFlow<Boolean> = _isCacheReady.asStateFlow()

    private val _payState = MutableStateFlow<PayState>(PayState.Idle)
    val payState: StateFlow<PayState> = _payState.asStateFlow()

    private val _promoMsg = MutableStateFlow<String?>(null)
    val promoMsg: StateFlow<String?> = _promoMsg.asStateFlow()

    private val _balancePayState = MutableStateFlow<PayState>(PayState.Idle)
    val balancePayState: StateFlow<PayState> = _balancePayState.asStateFlow()

    /**
     * The plan choice is read by initiatePayment and payWithBalance at the moment they are called,
     * so it must be set before either call. The defaults are 150 GB, price 85 and one month.
     * refillAmount is read the same way by initiateBalanceRefill.
     */
    var selectedTrafficGb = 150
    var selectedPrice = 85
    var selectedMonths = 1
    var refillAmount = 100

    /**
     * loadUser uses this to skip a repeated request for the site that is already loading.
     */
    private var lastRequestedSiteId: String? = null
    private var payPollJob: Job? = null
    private var subscriptionWatchJob: Job? = null
    /**
     * startSubscriptionWatch uses this to tell whether the running watch is for the same site.
     */
    private var subscriptionWatchSiteId: String? = null
    /**
     * At most one reload loop is kept here. It is cancelled once a user arrives who has keys or is
     * inactive.
     */
    private var protocolReloadJob: Job? = null

    fun restoreCachedUser(siteId: String) {
        val current = _userData.value
        // The in-memory user already belongs to this site, so no storage read is needed.
        if (current?.siteId == siteId) {
            _isCacheReady.value = true
            return
        }

        // Stays false until the storage read finishes, whether or not an entry was found. Another
        // site's user is dropped first, so it is never shown for this one.
        _isCacheReady.value = false
        _userData.value = null
        viewModelScope.launch {
            val cached = dataStore.getUserData(siteId)
            if (cached != null) {
                _userData.value = cached
            }
            _isCacheReady.value = true
        }
    }

    fun loadUser(siteId: String, force: Boolean = false) {
        // A call for the site that is already loading is ignored unless forced. A different site
        // always starts a new request, and the earlier request still finishes and applies its
        // result.
        if (!force && _isLoading.value && lastRequestedSiteId == siteId) return

        lastRequestedSiteId = siteId
        viewModelScope.launch {
            _isLoading.value = true
            val result = VeldaLinApi.getUser(siteId)
            // On failure the current user is left unchanged and no error is exposed.
            if (result.isSuccess) {
                applyFreshUser(siteId, result.getOrThrow())
            }
            _isLoading.value = false
        }
    }

    fun refreshUser(siteId: String) {
        loadUser(siteId, force = true)
    }

    fun startSubscriptionWatch(siteId: String) {
        // A second call for the same site while the watch runs does nothing. A call for a
        // different site replaces the old watch.
        if (subscriptionWatchJob?.isActive == true && subscriptionWatchSiteId == siteId) return

        stopSubscriptionWatch()
        subscriptionWatchSiteId = siteId
        // Polls every 5 s until the subscription becomes active
        subscriptionWatchJob = viewModelScope.launch {
            while (true) {
                val shouldStop = fetchUserInBackground(siteId)
                if (shouldStop) {
                    // Cancels this very job, and the return ends the loop without waiting for the
                    // cancellation.
                    stopSubscriptionWatch()
                    return@launch
                }
                delay(5000)
            }
        }
    }

    fun stopSubscriptionWatch() {
        subscriptionWatchJob?.cancel()
        subscriptionWatchJob = null
        subscriptionWatchSiteId = null
    }

    private suspend fun fetchUserInBackground(siteId: String): Boolean {
        val known = _userData.value
        // This starts as the last known active flag, so a failed request still stops the watch
        // when the stored user was already active.
        var shouldStop = known != null && known.active

        VeldaLinApi.getUser(siteId).onSuccess { fresh ->
            applyFreshUser(siteId, fresh)
            // A successful response overrides the known state. A fresh inactive user keeps the
            // watch running even if the known user was active.
            shouldStop = fresh.active
        }
        return shouldStop
    }

    /**
     * Used after a confirmed payment. A failed request is ignored and leaves the old user in
     * place.
     */
    private suspend fun refreshUserImmediately(siteId: String) {
        VeldaLinApi.getUser(siteId).onSuccess { fresh ->
            applyFreshUser(siteId, fresh)
        }
    }

    /**
     * Every server user passes through here. Example: fresh is active with no keys and the current
     * user is active with two keys. The merged user keeps those two keys, takes the fresh
     * subscriptionUrl or falls back to the current one, and a reload loop is scheduled.
     */
    private suspend fun applyFreshUser(
        siteId: String,
        fresh: UserData,
        allowProtocolRetry: Boolean = true
    ) {
        val activeWithoutKeys = fresh.active && fresh.accessKeys.isEmpty()
        // The in-memory user counts only if it is for the same site. Otherwise storage is read,
        // but only when keys are missing.
        val currentUser = _userData.value?.takeIf { it.siteId == siteId }
            ?: if (activeWithoutKeys) dataStore.getUserData(siteId) else null
        // Keep previously known keys while the server has not issued them yet
        val merged = if (activeWithoutKeys && currentUser?.active == true && currentUser.accessKeys.isNotEmpty()) {
            fresh.copy(
                accessKeys = currentUser.accessKeys,
                subscriptionUrl = fresh.subscriptionUrl ?: currentUser.subscriptionUrl
            )
        } else {
            fresh
        }

        _userData.value = merged
        // The merged user is saved, so kept keys survive a restart.
        dataStore.saveUserData(merged)

        // The reload loop passes false so that it never tries to schedule another loop from inside
        // itself.
        if (allowProtocolRetry && activeWithoutKeys) {
            scheduleProtocolReload(siteId)
        } else if (!activeWithoutKeys) {
            // Keys have arrived or the user is inactive, so a pending reload is no longer needed.
            // When this runs inside the loop, the loop cancels itself.
            protocolReloadJob?.cancel()
            protocolReloadJob = null
        }
    }

    private fun scheduleProtocolReload(siteId: String) {
        // A call made while a loop is running is ignored, even one for another site.
        if (protocolReloadJob?.isActive == true) return

        protocolReloadJob = viewModelScope.launch {
            // Up to 8 tries 2.5 s apart, about 20 s in all. A failed request just moves on to the
            // next try.
            repeat(8) {
                delay(2500)
                val fresh = VeldaLinApi.getUser(siteId).getOrNull() ?: return@repeat
                applyFreshUser(siteId, fresh, allowProtocolRetry = false)
                // Stops as soon as keys arrive or the subscription is no longer active.
                if (!fresh.active || fresh.accessKeys.isNotEmpty()) return@launch
            }
        }
    }

    fun initiatePayment(siteId: String) {
        // Set before the request starts so the UI reacts at once.
        _payState.value = PayState.Loading
        viewModelScope.launch {
            val result = VeldaLinApi.createPayment(
                siteId, selectedTrafficGb, selectedPrice, selectedMonths
            )
            result.fold(
                onSuccess = { resp ->
                    if (resp.url != null && resp.label != null) {
                        _payState.value = PayState.PendingPayment(resp.url, resp.label)
                        startPaymentPoll(siteId, resp.label)
                    } else {
                        _payState.value = PayState.Error(resp.error ?: "Ошибка платежа")
                    }
                },
                onFailure = {
                    _payState.value = PayState.Error(it.message ?: "Ошибка сети")
                }
            )
        }
    }

    private fun startPaymentPoll(siteId: String, label: String) {
        // Cancelling the previous poll keeps only one purchase poll running.
        payPollJob?.cancel()
        payPollJob = viewModelScope.launch {
            // 60 checks 5 s apart, about 5 minutes. A failed check counts as unpaid. If payment
            // never confirms, the state stays PendingPayment.
            repeat(60) {
                delay(5000)
                val paid = VeldaLinApi.checkPayment(siteId, label).getOrDefault(false)
                if (paid) {
                    // The refresh finishes before Success is set, so userData already holds the
                    // new subscription when observers see Success, provided the refresh succeeded.
                    refreshUserImmediately(siteId)
                    _payState.value = PayState.Success
                    // The loop cancels its own job, so the next delay throws and no further checks
                    // run.
                    payPollJob?.cancel()
                }
            }
        }
    }

    /**
     * Resets to Idle whether or not a poll was running.
     */
    fun stopPaymentPoll() {
        payPollJob?.cancel()
        _payState.value = PayState.Idle
    }

    /**
     * Reports through payState like initiatePayment, but with no poll because the server answers
     * with the result directly.
     */
    fun payWithBalance(siteId: String) {
        _payState.value = PayState.Loading
        viewModelScope.launch {
            val result = VeldaLinApi.subscribeWithBalance(
                siteId, selectedTrafficGb, selectedPrice, selectedMonths
            )
            result.fold(
                onSuccess = { resp ->
                    if (resp.success) {
                        refreshUserImmediately(siteId)
                        _payState.value = PayState.Success
                    } else {
                        _payState.value = PayState.Error(resp.msg ?: "Ошибка")
                    }
                },
                onFailure = { _payState.value = PayState.Error(it.message ?: "Ошибка сети") }
            )
        }
    }

    /**
     * A discount code is handed to the caller's callback with its discounts map, or an empty map
     * if none came back, plus the code. Any other successful code sets a message with its date and
     * forces a user reload.
     */
    fun activatePromo(
        siteId: String,
        code: String,
        onDiscount: (Map<String, Int>, String) -> Unit
    ) {
        viewModelScope.launch {
            val result = VeldaLinApi.activateCode(siteId, code)
            result.fold(
                onSuccess = { resp ->
                    if (resp.success) {
                        if (resp.codeType == "discount") {
                            onDiscount(resp.discounts ?: emptyMap(), code)
                        } else {
                            _promoMsg.value = "Успешно! До: ${resp.date}"
                            loadUser(siteId, force = true)
                        }
                    } else {
                        _promoMsg.value = resp.msg ?: "Ошибка"
                    }
                },
                onFailure = { _promoMsg.value = "Ошибка сети" }
            )
        }
    }

    fun clearPromoMsg() { _promoMsg.value = null }

    /**
     * A failure is silent, and the user is reloaded only on success.
     */
    fun cancelSubscription(siteId: String) {
        viewModelScope.launch {
            val result = VeldaLinApi.cancelSubscription(siteId)
            if (result.isSuccess) {
                loadUser(siteId, force = true)
            }
        }
    }

    fun initiateBalanceRefill(siteId: String) {
        // Uses its own state, so a balance refill and a plan purchase are tracked separately.
        _balancePayState.value = PayState.Loading
        viewModelScope.launch {
            val result = VeldaLinApi.createBalancePayment(siteId, refillAmount)
            result.fold(
                onSuccess = { resp ->
                    if (resp.url != null && resp.label != null) {
                        _balancePayState.value = PayState.PendingPayment(resp.url, resp.label)
                        // This poll is not kept in payPollJob, so stopPaymentPoll does not stop
                        // it. It runs for 60 checks at 5 s intervals, ends once the payment is
                        // confirmed, and failed checks are ignored.
                        viewModelScope.launch {
                            repeat(60) {
                                delay(5000)
                                VeldaLinApi.checkBalancePayment(siteId, resp.label)
                                    .onSuccess { paid ->
                                        if (paid) {
                                            refreshUserImmediately(siteId)
                                            _balancePayState.value = PayState.Success
                                            return@launch
                                        }
                                    }
                            }
                        }
                    } else {
                        _balancePayState.value = PayState.Error(resp.error ?: "Ошибка")
                    }
                },
                onFailure = { _balancePayState.value = PayState.Error(it.message ?: "Ошибка сети") }
            )
        }
    }

    fun resetBalancePay() { _balancePayState.value = PayState.Idle }
    fun resetPayState() { _payState.value = PayState.Idle }
}
