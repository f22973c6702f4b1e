// Stand-in for the public-IP service that NetworkHelper asks: an HTTPS server on 127.0.0.1 that
// answers with the caller's address as it sees it, {"ip":"..."} for ?format=json and bare
// otherwise, and 404 for any other path. Its key is the one that javax.net.ssl.keyStore names.
package ipservice

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class PublicIpServer : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "https://127.0.0.1:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { exchange ->
            val ip = exchange.remoteAddress.address.hostAddress
            val body = when {
                exchange.requestURI.path != "/" -> null
                exchange.requestURI.query == "format=json" -> "{\"ip\":\"$ip\"}"
                else -> ip
            }?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
