/*
 * Checks DataStoreManager's rules against the app's real DataStore under Robolectric. Cached user
 * data comes back only for the account it belongs to, and a corrupt cache reads as null.
 * MainViewModel shows nothing for an account that has no cache. Logout drops the account fields
 * but keeps settings. Each test reaches the store through new DataStoreManager instances that
 * share app.dataStore, so a write made through one instance is read back through the next.
 */
package com.veldalin

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.veldalin.api.UserData
import com.veldalin.data.DataStoreManager
import com.veldalin.data.dataStore
import com.veldalin.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreRulesTest : AppTestBase() {
    /**
     * A getter, so every use builds a new manager; the assertions work only because the data lives
     * in app.dataStore, not in the instance.
     */
    private val store get() = DataStoreManager(app)
    private val user = UserData(
        true, "2030-01-01", listOf("vless://a@h:443#A"), 5, 1.0, 2.0, false, "neo", "s1", null, "https://x/sub",
    )

    @Test
    fun cachedUserDataBelongsToItsAccountOnly() = runBlocking {
        store.saveUserData(user)
        assertEquals(user, store.getUserData("s1"))
        assertNull(store.getUserData("s2"))

        // A record saved with a blank siteId is expected back for whichever id is asked for, with
        // that id filled in: asking for "s2" gives siteId "s2", and the tgId 9 is kept.
        store.saveUserData(user.copy(siteId = "", tgId = 9L))
        assertEquals(user.copy(siteId = "s2", tgId = 9L), store.getUserData("s2"))

        // Writes malformed JSON straight under the cache key, so reading it must give null instead
        // of throwing.
        app.dataStore.edit { it[stringPreferencesKey("cached_user_data")] = "{not json" }
        assertNull(store.getUserData("s1"))
    }

    @Test
    fun anotherAccountWithNothingCachedStartsEmpty() {
        val vm = MainViewModel(app)
        vm.loadUser(signedIn("neo"))
        advanceUntil(10) { vm.userData.value != null && !vm.isLoading.value } // the cache is saved too
        // "999" has nothing cached, so restoring it must clear the "neo" data that was just
        // loaded.
        vm.restoreCachedUser("999")
        advanceUntil(1) { vm.isCacheReady.value }
        assertNull(vm.userData.value)
    }

    @Test
    fun logoutForgetsTheAccountButKeepsSettings() = runBlocking {
        store.saveUser("s1", "neo", 7L)
        store.saveUserData(user)
        store.setVibration(false)
        store.setSelectedProtocol("vless://k@h:443#K")
        assertEquals("s1", store.getSiteId())

        store.logout()
        assertNull(store.getSiteId())
        assertNull(store.getTgId())
        assertNull(store.getUserData("s1"))
        // Vibration was set to false before logout; reading false here shows the setting survived.
        assertFalse(store.vibrationFlow().first())
        assertEquals("vless://k@h:443#K", store.selectedProtocolFlow().first())
    }
}
