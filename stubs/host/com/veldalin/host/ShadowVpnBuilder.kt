// A stand-in for the host's TUN device: Robolectric cannot build a VPN interface (addAddress needs
// the Android-only InetAddress.parseNumericAddress), so the builder records nothing and establish()
// returns one end of a pipe.
package com.veldalin.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        peer?.close()
        peer = write
        return read
    }

    companion object {
        // The other end of the latest pipe, kept so the descriptor handed out stays open.
        private var peer: ParcelFileDescriptor? = null
    }
}
