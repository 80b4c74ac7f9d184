// Stand-in for the message server the app reads its user messages from (a fixed https URL in
// UserCommunication): serves {message,title,id,buttons} for each app language over HTTPS on this
// machine. A hosts file points the server's name here and a trust store holds its certificate
// (both set up by the build, see app/pom.xml).
package gateway

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class MessageServer(keyStore: File, password: String = "changeit", port: Int = 443) {
    /** The message for each language, e.g. "en". */
    val messages = mutableMapOf<String, JSONObject>()
    val requests = mutableListOf<String>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(this) { requests.add(path) }
            val message = messages[path.substringAfterLast('/').removeSuffix(".json")]
            val body = (message?.toString() ?: "").toByteArray()
            exchange.sendResponseHeaders(if (message != null) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun message(language: String, id: Int, title: String, message: String, vararg buttons: Pair<String, String>) {
        messages[language] = JSONObject().put("id", id).put("title", title).put("message", message)
            .put("buttons", JSONArray(buttons.map { JSONObject().put("title", it.first).put("url", it.second) }))
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
