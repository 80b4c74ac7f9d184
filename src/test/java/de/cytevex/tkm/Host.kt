package de.cytevex.tkm

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.app.Activity
import android.widget.Button
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.login.BoxFinderActivity
import de.cytevex.tkm.login.LoginActivityNew
import de.cytevex.tkm.util.ListAndImageLoaders
import de.cytevex.tkm.webservice.InHomeNetManager
import com.google.firebase.provider.FirebaseInitProvider
import gateway.Gateway
import java.security.Security
import org.pjsip.pjsua2.FarEnd
import org.junit.After
import org.junit.Before
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host's part of a test: Android's own crypto provider, whose Diffie-Hellman defaults the
 * app takes, the gateway stand-in on a free loopback port, and the main looper driven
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

    /** Draws the screen's frames for a while, as the display would: animations such as a scroll run on them. */
    fun frames(activity: Activity, millis: Long) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        repeat((millis / 16).toInt()) {
            root.draw(canvas)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /** A list's rows, laid out tall enough to hold them all. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Lets the main looper and its clock run for a while. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil { System.currentTimeMillis() >= end }
    }

    /** The login screen: the address the finder returned, name and password typed, login tapped. */
    fun logIn(gateway: Gateway, login: LoginActivityNew, password: String = gateway.password) {
        val finder = generateSequence { shadowOf(login).nextStartedActivityForResult }
            .first { it.intent.component?.className == BoxFinderActivity::class.java.name }
        InHomeNetManager.useRpcPort = gateway.port
        shadowOf(login).receiveResult(finder.intent, Activity.RESULT_OK, Intent().putExtra("ipAddress", "127.0.0.1:${gateway.port}"))
        login.findViewById<TextInputEditText>(R.id.nameInputText).setText(gateway.user)
        login.findViewById<TextInputEditText>(R.id.passwordInputText).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
    }

    /**
     * The app started on Wi-Fi, logged in through its login screen, connected, its data loaded;
     * the two screens go through their lifecycles as Android moves them.
     */
    fun loggedIn(gateway: Gateway): ActivityController<ControlActivity> {
        network(true)
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup()
        val request = generateSequence { shadowOf(control.get()).nextStartedActivityForResult }
            .first { it.intent.component?.className == LoginActivityNew::class.java.name }
        control.pause()
        val loginController = Robolectric.buildActivity(LoginActivityNew::class.java, request.intent).setup()
        control.stop()
        val login = loginController.get()
        logIn(gateway, login)
        waitUntil { login.isFinishing }
        loginController.pause()
        shadowOf(control.get()).receiveResult(request.intent, shadowOf(login).resultCode, null)
        control.restart().start().resume()
        loginController.stop().destroy()
        waitUntil { "reqImageList" in gateway.calls && !ListAndImageLoaders.imageListLoading }
        run(300)
        return control
    }

    /** A drawer item chosen on the control screen. */
    fun drawer(control: Activity, item: Int) {
        control.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        run(200)
    }

    /** Drawer "call door", then the door at this place in the list: the new call's id. */
    fun callDoor(control: ControlActivity, position: Int): Int {
        drawer(control, R.id.out_call)
        val doors = rows(control.findViewById(R.id.doorList))
        check(doors.size == 2) { "both doors listed" }
        doors[position].findViewById<View>(R.id.name).performClick()
        waitUntil { GlobalRepo.activeUiCall.value != null }
        return GlobalRepo.activeUiCall.value!!.id.toInt()
    }

    /** The gateway's INVITE for a door bell, with the headers it sends. */
    fun invite(name: String, number: String, callType: String) = """INVITE sip:app@127.0.0.1 SIP/2.0
        |From: "$name" <sip:$number@127.0.0.1>;tag=4711
        |To: <sip:app@127.0.0.1>
        |X-Calltype: $callType
        |X-Media: av
        |Content-Length: 0
        |""".trimMargin().replace("\n", "\r\n")

    /** The gateway rings the app in the foreground: its INVITE, then the call intent handed on; the call's id. */
    fun ring(controller: ActivityController<ControlActivity>, name: String, number: String, callType: String): Int {
        val id = FarEnd.invite(invite(name, number, callType))
        deliver(controller)
        return id
    }

    /** Android hands an intent the app started for its running control screen to that screen. */
    fun deliver(controller: ActivityController<ControlActivity>) {
        shadowOf(Looper.getMainLooper()).idle()
        val intent = generateSequence { shadowOf(controller.get()).nextStartedActivity }
            .last { it.component?.className == ControlActivity::class.java.name }
        controller.newIntent(intent)
    }
}

/** A test with the gateway stand-in running on a free loopback port. */
abstract class GatewayTest {
    lateinit var gateway: Gateway

    @Before fun startGateway() { gateway = Host.gateway() }
    @After fun stopGateway() = gateway.stop()

    /** A fresh login screen with the finder's address, the name and this password entered. */
    fun loginScreen(password: String) =
        Robolectric.buildActivity(LoginActivityNew::class.java).setup().get().also { Host.logIn(gateway, it, password) }
}
