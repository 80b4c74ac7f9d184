/*
 * Discovers gateways on the local network by broadcasting a UDP challenge and collecting replies
 * on its own thread. run() binds a socket to FINDER_PORT, sends CHALLENGE to the broadcast address
 * of an interface whose name starts with wlan0, then reads replies until TIMEOUT_COUNT receive
 * timeouts have passed. Each reply that yields a NetworkDevice with name and host goes to the
 * listeners as SUCCESS. A missing broadcast address or a socket error gives NO_CONNECTION, no
 * valid reply gives TIMEOUT, and forceStopSearching closes the socket from another thread.
 */
package de.cytevex.tkm.login

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.NetworkDevice
import de.cytevex.tkm.util.TKMConstants
import logging.Level
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.util.Collections

/**
 * Class helping out to find available Gateways in the network.
 * Build as thread, based on UDP broadcast messages sent to the network. Listeners have to implement
 * the IGatewayFinderListener interface
 *
 */
class GatewayFinder(listener: IGatewayFinderListener) : Thread() {

    private val log = TKMApp.logger.getLoggerKt(this::class.java)

    private val listeners = ArrayList<IGatewayFinderListener>()
    private val socket: DatagramSocket by lazy {
        DatagramSocket(null)
    }
    /**
     * Volatile because forceStopSearching writes it from another thread while the search thread
     * reads it in its loop and catch block.
     */
    @Volatile private var forcedClose = false

    init {
        listeners.add(listener)
    }

    private fun getBroadcastAddress(): InetAddress? {
        try {
            val interfaces =  Collections.list(NetworkInterface.getNetworkInterfaces())
            interfaces.forEach {
                // Returns the first non-null broadcast address; IPv6 interface addresses have no
                // broadcast address and are skipped.
                if (it.name.startsWith(DEFAULT_WLAN)) {
                    val interfaceAddresses = it.interfaceAddresses
                    interfaceAddresses.forEach { interfaceAddress ->
                        val broadcast = interfaceAddress.broadcast
                        if (broadcast != null) {
                            return broadcast
                        }
                    }
                }
            }
        } catch (se: SocketException) {
            log.doLogFormatted(Level.ERROR, "Cannot get network interfaces, socket exception.", se)
        }
        return null
    }

    public override fun run() {
        try {
            // The socket is created unbound so these options take effect before bind.
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(FINDER_PORT))
            socket.broadcast = true
            // Timeouts are counted in total, not reset by replies, so listening ends after 20 ×
            // 500 ms = 10 s without traffic.
            socket.soTimeout = TIMEOUT_MS

            // sending a broadcast to initiate the search
            if (sendFinderRequest(socket)) {
                listenForResponses()
            } else {
                socket.close()
                informListeners(NO_CONNECTION, null)
            }
        } catch (ignore: IOException) {
            // Closing the socket in forceStopSearching makes a blocked receive throw; the flag
            // keeps that from being reported as NO_CONNECTION.
            if (!forcedClose) {
                log.doLogFormatted(Level.WARN, "Socket I/O error, not forced close.", ignore)
                informListeners(NO_CONNECTION, null)
            }
        }
    }

    /**
     * Runs on the search thread, so listener callbacks are not on the UI thread.
     */
    private fun informListeners(state: Int, device: NetworkDevice?) {
        listeners.forEach({
            it.onReceived(state, device)
        })
    }

    @Synchronized
    fun forceStopSearching() {
        forcedClose = true
        // Closing the socket unblocks a receive waiting in run's thread.
        socket.disconnect()
        socket.close()
    }

    @Throws(IOException::class)
    private fun sendFinderRequest(socket: DatagramSocket): Boolean {
        val buf = CHALLENGE.toByteArray(Charset.forName(TKMConstants.ENCODING_UTF8))
        val broadcastAddr = getBroadcastAddress()
        val packet = DatagramPacket(buf, buf.size, broadcastAddr, FINDER_PORT)

        // A null address means no wlan interface with a broadcast address was found.
        val noConnection = packet.address == null
        if (!noConnection) {
            socket.send(packet)
        }
        return !noConnection
    }

    @Throws(IOException::class)
    private fun listenForResponses() {
        var timeouts = 0
        var responses = 0
        // One buffer is reused for every receive; packet.length limits decoding to the current
        // reply, and longer replies are cut at 1024 bytes.
        val buffer = ByteArray(1024)

        try {
            while (!forcedClose && !socket.isClosed && timeouts < TIMEOUT_COUNT) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val ownBroadcast = getBroadcastAddress()
                    // Skips packets whose sender equals the broadcast address.
                    if ((packet.address != null) && (ownBroadcast != null) && (packet.address.hostAddress  != ownBroadcast.hostAddress)) {
                        val device = NetworkDevice(String(packet.data, 0, packet.length))
                        if (device.name != null && device.host != null) {
                            responses++
                            informListeners(SUCCESS, device)
                        }
                    }
                } catch (ignored:SocketTimeoutException) {
                    timeouts++
                }
            }
            // TIMEOUT is reported only when no valid device was passed on during the whole search.
            if (responses == 0) {
                informListeners(TIMEOUT, null)
            }
        } finally {
            // The socket is closed on every exit, including exceptions passed on to run.
            socket.close()
        }
    }

    /**
     * device is non-null only with SUCCESS; TIMEOUT and NO_CONNECTION come with null.
     */
    interface IGatewayFinderListener {
        fun onReceived(state: Int, device: NetworkDevice?)
    }

    companion object {
        /**
         * Constants related to broadcast and corresponding behaviour
         */
        private const val FINDER_PORT = 49999
        private const val TIMEOUT_COUNT = 20
        private const val TIMEOUT_MS = 500
        const val REFRESH_TIMER = 15000

        /**
         * various return codes to be handled by the listeners
         */
        const val SUCCESS = 1
        const val TIMEOUT = 2
        const val NO_CONNECTION = 3

        /**
         * challenge used to start the search
         */
        private const val CHALLENGE = "sss_hello_hardware"

        /**
         * default wlan interface, where Gateways will be expected
         */
        private const val DEFAULT_WLAN = "wlan0"
    }
}
