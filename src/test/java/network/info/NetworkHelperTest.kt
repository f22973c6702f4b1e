/*
 * Tests NetworkHelper against a local HTTPS PublicIpServer, this machine's own network interfaces,
 * and Robolectric's shadow ConnectivityManager. The public-IP check depends on the URL given to
 * the helper's constructor, while the other checks use the one-argument constructor.
 */
package network.info

import android.net.ConnectivityManager
import android.net.NetworkInfo
import ipservice.PublicIpServer
import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkHelperTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun fetchPublicIpReadsTheJsonAnswerElseGivesNull() = PublicIpServer().use {
        // The server reports the caller's address; a loopback call is seen as 127.0.0.1.
        assertEquals("127.0.0.1", NetworkHelper(context, "${it.url}/?format=json").fetchPublicIp())
        // Any path other than the root gets a 404, so the helper must give null.
        assertNull(NetworkHelper(context, "${it.url}/other").fetchPublicIp())
        // Without ?format=json the server answers with bare text instead of JSON, which the helper
        // must reject with null.
        assertNull(NetworkHelper(context, it.url).fetchPublicIp())
    }

    @Test
    fun getLocalIpAddressIsANonLoopbackIpv4OfThisMachine() {
        // Every non-loopback IPv4 address this machine holds; the helper's answer must be one of
        // these.
        val held = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress }
        val ip = NetworkHelper(context).getLocalIpAddress()
        if (held.isEmpty()) assertNull(ip) else assertTrue(ip in held)
    }

    @Test
    fun getNetworkTypeNamesTheActiveNetwork() {
        val helper = NetworkHelper(context)
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Robolectric's default active network is mobile, which the helper names "cellular".
        assertEquals("cellular", helper.getNetworkType())
        // Ethernet has no name of its own and falls under "other".
        for ((type, name) in listOf(ConnectivityManager.TYPE_WIFI to "wifi", ConnectivityManager.TYPE_ETHERNET to "other")) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            assertEquals(name, helper.getNetworkType())
        }
        connectivity.setActiveNetworkInfo(null)
        // With no active network the helper reports "none".
        assertEquals("none", helper.getNetworkType())
    }
}
