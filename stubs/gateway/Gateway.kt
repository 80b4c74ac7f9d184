// Stand-in for the intercom gateway (the box that commands doors, lights and cameras), written from
// what the app sends and reads: JSON-RPC 2.0 over HTTP POST, the UDP finder answer on port 49999
// and the JPEG frames of a door camera's pull URL. It runs on 127.0.0.1 only.
package gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Status codes as the app's TKMStatusCode reads them.
 */
object Status {
    const val OK = 0
    const val NO_LOGIN = -2
    const val INVALID_ID = -3
    const val INVALID_SIGNATURE = -7
    const val CANT_EXECUTE = -11
    const val FILE_NOT_FOUND = -12
    const val INVALID_LOGIN = -13
    const val UNAUTHORIZED_ACCESS = 101
    const val ACCOUNT_IN_USE = -18
}

class Gateway(
    val user: String = setting("user", "tkm"),
    val password: String = setting("password", "door"),
    port: Int = setting("port", "10000").toInt(),
    val finderPort: Int = setting("finderPort", "49999").toInt(),
) {
    data class Door(val number: String, val name: String, val id: String, val hasVideo: Boolean)
    class Picture(val id: Int, val time: Date, val door: Door, val jpeg: ByteArray)

    val hwId = setting("hwId", "TKM-GW-0001")
    val sipPassword = setting("sipPassword", "sip-secret")
    val serverName = setting("serverName", "TKM Gateway")
    val serverVersion = setting("serverVersion", "2.4.1")
    val endpointUuid = UUID.nameUUIDFromBytes(hwId.toByteArray()).toString()
    val doors = mutableListOf(Door("11", "Front door", "1", true), Door("12", "Garden gate", "2", false))
    val pictures = mutableListOf<Picture>()

    /** What the app did, for whoever watches this gateway: method names in order, doors opened, ... */
    val calls = mutableListOf<String>()
    val openedDoors = mutableListOf<String>()
    val stoppedStreams = mutableListOf<String>()
    var lightSwitches = 0
    var pushToken: String? = null
    var framesServed = 0

    /** The machine the account is logged in on; another one is told the account is in use. */
    var machineInUse: String? = null
    private var pendingMachine: String? = null
    private var nonce: String? = null
    private var doorNonce: String? = null
    private var secret: String? = null
    private val random = SecureRandom()

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    private var finder: DatagramSocket? = null

    init {
        val now = System.currentTimeMillis()
        val day = 24 * 3600 * 1000L
        // two pictures today, one yesterday, one a week ago
        listOf(now - 600_000, now - 3_600_000, now - day, now - 7 * day).forEachIndexed { i, t ->
            val door = doors[i % doors.size]
            pictures.add(Picture(i + 1, Date(t), door, jpeg(Color(40 + 50 * i, 90, 160 - 30 * i))))
        }
        server.createContext("/") { exchange -> answer(exchange) }
        server.createContext("/stream") { exchange -> stream(exchange) }
    }

    fun start(): Gateway {
        server.start()
        finder = try {
            DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(finderPort)) }
        } catch (e: Exception) {
            null
        }
        finder?.let { socket -> Thread { answerFinder(socket) }.apply { isDaemon = true }.start() }
        println("gateway stand-in on http://127.0.0.1:$port (finder udp $finderPort), user '$user', hwId $hwId")
        return this
    }

    fun stop() {
        server.stop(0)
        finder?.close()
    }

    /** The finder's reply: name|host|mask|mac|type|serial|fw. */
    fun finderReply() = "$serverName|127.0.0.1|255.0.0.0|00:11:22:33:44:55|TKM-GW|$hwId|$serverVersion"

    private fun answerFinder(socket: DatagramSocket) {
        val buffer = ByteArray(1024)
        while (!socket.isClosed) {
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                if (String(packet.data, 0, packet.length) == "sss_hello_hardware") {
                    val reply = finderReply().toByteArray()
                    socket.send(DatagramPacket(reply, reply.size, packet.address, packet.port))
                }
            } catch (e: Exception) {
                // closed
            }
        }
    }

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val method = request.getString("method")
        val params = request.optJSONObject("params") ?: JSONObject()
        val result = synchronized(this) {
            calls.add(method)
            try {
                call(method, params)
            } catch (e: Exception) {
                JSONObject().put("statusCode", -1).put("message", e.toString())
            }
        }
        val body = JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id")).put("result", result)
            .toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun call(method: String, params: JSONObject): JSONObject {
        val ok = JSONObject().put("statusCode", Status.OK)
        when (method) {
            "rpcPing" -> return ok.put("hwId", hwId)
            "accountInUse" -> {
                val machine = params.optString("machineId")
                return if (params.optString("user") == user && machineInUse != null && machineInUse != machine)
                    status(Status.ACCOUNT_IN_USE) else ok
            }
            "reqNonce2" -> {
                nonce = hex(ByteArray(16).also { random.nextBytes(it) })
                pendingMachine = params.optString("machineId")
                return ok.put("nonce", nonce)
            }
            "reqSecret" -> return secret(params)
        }
        if (!signed(params)) return status(if (secret == null) Status.NO_LOGIN else Status.INVALID_SIGNATURE)
        return when (method) {
            "reqConfig" -> ok.put("account", "$user-app").put("ip", "127.0.0.1").put("name", serverName)
                .put("number", "21").put("password", encrypt(sipPassword)).put("port", 5060)
                .put("rpcPort", port).put("dyndnsname", "localhost").put("hwId", hwId)
                .put("endpointUuid", endpointUuid)
            "logout" -> {
                secret = null
                machineInUse = null
                ok
            }
            "reqDoorList" -> ok.put("door", JSONArray(doors.map {
                JSONObject().put("number", it.number).put("name", it.name).put("id", it.id)
                    .put("hasVideo", it.hasVideo).put("hasAudio", true)
            }))
            "reqImageList" -> {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY)
                ok.put("pictures", JSONArray(pictures.map {
                    JSONObject().put("id", it.id).put("time", format.format(it.time)).put("name", it.door.name)
                        .put("number", it.door.number).put("uuid", "$endpointUuid-${it.id}")
                }))
            }
            "reqImage" -> pictures.find { it.id == params.optInt("id") }
                ?.let { ok.put("content", Base64.getEncoder().encodeToString(it.jpeg)) } ?: status(Status.FILE_NOT_FOUND)
            "delImage" -> if (pictures.removeIf { it.id == params.optInt("id") }) ok else status(Status.FILE_NOT_FOUND)
            "reqServerVersion" -> ok.put("serverName", serverName).put("serverVersion", serverVersion)
            "reqVideoStream" -> {
                val door = doors.find { it.number == params.optString("ruser") && it.hasVideo } ?: return status(Status.CANT_EXECUTE)
                val pull = "http://{server}:$port/stream?door=${door.number}"
                ok.put("vidStream", JSONArray().put(JSONObject().put("streamUrl", pull)
                    .put("streamUrlsByType", JSONArray().put(JSONObject().put("type", 7).put("url", pull)))))
            }
            "stopVideoStream" -> {
                stoppedStreams.add(params.optString("ruser"))
                ok
            }
            "openDoor2" -> {
                val door = params.optString("ruser")
                if (doorNonce == null || params.optString("nonce") != doorNonce) {
                    // the first request only gets a nonce; the repeated one with it opens
                    doorNonce = hex(ByteArray(8).also { random.nextBytes(it) })
                    status(Status.UNAUTHORIZED_ACCESS).put("nonce", doorNonce)
                } else {
                    doorNonce = null
                    openedDoors.add(door)
                    ok.put("nonce", "")
                }
            }
            "switchLight" -> {
                lightSwitches++
                ok
            }
            "setPushNotificationToken" -> {
                pushToken = params.optString("pnToken")
                ok
            }
            else -> status(-1)
        }
    }

    /** The login: checks the hash, answers the client's Diffie-Hellman key with its own. */
    private fun secret(params: JSONObject): JSONObject {
        val clientKey = params.getString("pKey")
        val g = BigInteger(params.getString("rootG"))
        val p = BigInteger(params.getString("primP"))
        val expected = sha256(params.optString("user") + params.optString("cnonce") + clientKey + params.getString("rootG") +
                params.getString("primP") + nonce + sha256(password))
        nonce = null
        if (params.optString("user") != user || expected != params.optString("hash")) return status(Status.INVALID_LOGIN)
        val x = BigInteger(p.bitLength() - 1, random)
        val shared = BigInteger(1, Base64.getDecoder().decode(clientKey)).modPow(x, p)
        secret = Base64.getEncoder().encodeToString(fixedLength(shared, (p.bitLength() + 7) / 8))
        machineInUse = pendingMachine
        return JSONObject().put("statusCode", Status.OK)
            .put("pKey", Base64.getEncoder().encodeToString(fixedLength(g.modPow(x, p), (p.bitLength() + 7) / 8)))
    }

    /** A request is signed with SHA-256 over cnonce, its sorted parameters and the shared secret. */
    private fun signed(params: JSONObject): Boolean {
        val secret = secret ?: return false
        val unsigned = JSONObject(params.toString()).apply { remove("hash") }
        val sorted = unsigned.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { JSONObject().put(it, unsigned.get(it)).toString().let { s -> s.substring(1, s.length - 1) } }
        return params.optString("user") == user && sha256(params.optString("cnonce") + sorted + "\n" + secret) == params.optString("hash")
    }

    /** The SIP password as reqConfig sends it: AES/CFB with SHA-256 of the shared secret, zero IV. */
    private fun encrypt(plain: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(secret))
        val cipher = Cipher.getInstance("AES/CFB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()))
    }

    /** The door camera's frames, made ahead so that serving one needs no image coding. */
    private val frames = (0 until 8).map { jpeg(Color(30 * it, 120, 200)) }

    /** The door camera: every GET gives the next JPEG frame. */
    private fun stream(exchange: HttpExchange) {
        val frame = synchronized(this) { framesServed++ }
        val body = frames[frame % frames.size]
        exchange.responseHeaders.add("Content-Type", "image/jpeg")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun status(code: Int) = JSONObject().put("statusCode", code)

    companion object {
        fun setting(name: String, default: String): String = System.getProperty("gateway.$name") ?: default

        fun sha256(text: String) = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray())).uppercase()

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        private fun fixedLength(value: BigInteger, length: Int): ByteArray {
            val bytes = value.toByteArray().let { if (it.size > length) it.copyOfRange(it.size - length, it.size) else it }
            return ByteArray(length - bytes.size) + bytes
        }

        /** A plain 320x240 picture in one colour. */
        fun jpeg(color: Color): ByteArray {
            val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { this.color = color; fillRect(0, 0, 320, 240); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            Gateway().start()
            Thread.currentThread().join()
        }
    }
}
