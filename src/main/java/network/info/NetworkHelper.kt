/*
 * Gathers network facts for a context: the device's public IP, from a JSON web service reached by
 * an HTTPS GET; the first local IPv4 address, from the network interfaces; and a label for the
 * active connection type, from ConnectivityManager. The three methods share no state and can be
 * called in any order. fetchPublicIp does blocking I/O on the calling thread. fetchPublicIp and
 * getLocalIpAddress return null when the lookup fails, and getNetworkType falls back to "none".
 */
package network.info

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/**
 * The endpoint, given or default, must answer with a JSON object holding an "ip" string.
 */
class NetworkHelper(context: Context, private val url: String = "https://api.ipify.org?format=json") :
    ContextWrapper(context) {

    fun fetchPublicIp(): String? {
        var connection: HttpsURLConnection? = null
        try {
            //创建一个URL对象
            val mURL = URL(url)
            // Firebase Performance wraps the connection to record its timing; the cast means a
            // non-HTTPS url throws here, and the catch turns that into null.
            connection =
                FirebasePerfUrlConnection.instrument(mURL.openConnection()) as HttpsURLConnection
            connection.requestMethod = "GET"
            // Both the read and connect timeouts are 60 seconds, expressed in milliseconds.
            connection.readTimeout = 60 * 1000
            connection.connectTimeout = 60 * 1000
            connection.sslSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            connection.doInput = true
            // Reading responseCode sends the request; any status other than 200 falls through to
            // return null.
            if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                connection.connect()
                val istream = connection.inputStream
                val br = BufferedReader(InputStreamReader(istream, "utf-8"))
                val sb = StringBuilder()
                var line: String? = null
                // The lambda stores each line and returns it, so the loop ends at end of stream.
                while ({ line = br.readLine();line }() != null) {
                    sb.append(line).append("\r\n")
                }
                br.close()
                istream.close()
                val data = JSONObject(sb.toString())
                // getString throws JSONException when "ip" is absent, and the catch below turns
                // that into null.
                return data.getString("ip")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on every path, including the successful return, so the connection is always
            // released.
            connection?.disconnect()
        }
        return null
    }

    fun getLocalIpAddress(): String? {
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = intf.inetAddresses
                for (addr in addrs) {
                    val sAddr = addr.hostAddress
                    // Only a non-loopback IPv4 address with a printable form qualifies, and the
                    // first one found in enumeration order is returned; with none, the method
                    // returns null.
                    if (!addr.isLoopbackAddress && addr is Inet4Address && sAddr != null) {
                        val isIPv4 = sAddr.indexOf(":") < 0
                        if (isIPv4) return sAddr
                        // IPv6 form: drop the zone suffix after '%' and upper-case it
                        val delim = sAddr.indexOf("%")
                        return if (delim < 0) sAddr.toUpperCase(Locale.getDefault())
                        else sAddr.substring(0, delim).toUpperCase(Locale.getDefault())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getNetworkType(): String {
        var networkType = "none"
        var connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the result is "none".
        var activeNetInfo = connectivityManager.activeNetworkInfo ?: return networkType
        // Wi-Fi maps to "wifi" and mobile data to "cellular"; every other type becomes "other".
        when (activeNetInfo.type) {
            ConnectivityManager.TYPE_WIFI -> networkType = "wifi"
            ConnectivityManager.TYPE_MOBILE -> networkType = "cellular"
            else -> networkType = "other"
        }
        return networkType
    }
}
