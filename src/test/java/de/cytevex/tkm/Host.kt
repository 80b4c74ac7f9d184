package de.cytevex.tkm

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import de.cytevex.tkm.webservice.InHomeDataManager
import de.cytevex.tkm.webservice.InHomeNetManager
import com.google.firebase.provider.FirebaseInitProvider
import gateway.Gateway
import java.security.Security
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host's part of a test: Android's own crypto provider (the JVM's refuses 256-bit
 * Diffie-Hellman), the gateway stand-in on a free loopback port, and the main looper driven
 * while the app's network threads work.
 */
object Host {
    fun gateway(): Gateway {
        if (System.getProperty("tkm.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out
            TKMApp.setLogLevel(logging.Level.ALL)
        }
        Security.removeProvider("BC")
        Security.insertProviderAt(com.android.internal.org.bouncycastle.jce.provider.BouncyCastleProvider(), 1)
        // Android starts the provider the Firebase library declares; Robolectric does not
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "de.cytevex.tkm.firebaseinitprovider")
        return Gateway(port = 0).start()
    }

    /**
     * The phone's network as Android reports it: Wi-Fi up or nothing, announced by the
     * connectivity broadcast.
     */
    fun network(up: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(if (up) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds. */
    fun waitUntil(seconds: Long = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** Lets the main looper and its clock run for a while. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil { System.currentTimeMillis() >= end }
    }

    /** Logs in the way the login screen does, at the address the finder returned. */
    fun logIn(gateway: Gateway) {
        InHomeNetManager.useRpcPort = gateway.port
        val manager = InHomeDataManager.instance
        manager.getConfiguration().localConfiguration.serverUrl = "127.0.0.1"
        manager.username = gateway.user
        manager.password = gateway.password
        var done = false
        manager.callServiceLogin(object : de.cytevex.tkm.util.IServiceCallback<String> {
            override fun onSuccess(response: de.cytevex.tkm.model.ResponseObject<String>) { done = true }
            override fun onError(response: de.cytevex.tkm.model.ResponseObject<String>) = false
        })
        waitUntil { done }
        manager.setUserLoggedInPersistent(true)
    }
}
