/*
 * Holds two values in one private preferences file: whether the VPN is active and the selected
 * protocol key. The VPN service writes the flag, and the tile reads both the flag and the key.
 */
package com.veldalin.vpn

import android.content.Context
import android.content.SharedPreferences

/** VPN state in plain SharedPreferences, so the service and the tile can read it without DataStore. */
object AppVpnStateStore {
    private const val PREFS = "veldalin_vpn_state"
    private const val KEY_ACTIVE = "vpn_active"
    private const val KEY_PROTOCOL = "selected_protocol_key"

    /**
     * Going through applicationContext means a service, the tile or an activity all open the same
     * file, and none of them is held by it.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads false until the flag has been written.
     */
    fun isActive(context: Context): Boolean = prefs(context).getBoolean(KEY_ACTIVE, false)

    fun setActive(context: Context, active: Boolean) {
        // apply() writes to disk in the background, but readers in this process see the new value
        // at once.
        prefs(context).edit().putBoolean(KEY_ACTIVE, active).apply()
    }

    /**
     * Returns null until a key has been stored.
     */
    fun getSelectedProtocolKey(context: Context): String? = prefs(context).getString(KEY_PROTOCOL, null)

    fun setSelectedProtocolKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_PROTOCOL, key).apply()
    }
}
