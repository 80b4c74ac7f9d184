/*
 * Runs the main screen after login: a toolbar and navigation drawer over one content frame, where
 * fragments are swapped in for the control, call, door picker, gallery, ringtone, system info and
 * legal views. At creation it either starts the login activity for a result or shows the control
 * fragment. Server data loads only after both a non-blank server URL and a successful login, in
 * whichever order they arrive. The serverUrl and loginDoneWithStatus observers each check the
 * other's flag to do this. Call intents built by the companion come in through onCreate or
 * onNewIntent and go through parseIntent and checkForActiveCall. Logout resets the shared state
 * after a delay and then reopens the login.
 */
package de.cytevex.tkm.control

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.fragments.CallControlFragment
import de.cytevex.tkm.control.fragments.ControlFragment
import de.cytevex.tkm.control.fragments.DoorSelectFragment
import de.cytevex.tkm.control.fragments.ImpressumFragment
import de.cytevex.tkm.control.fragments.RingtoneFragment
import de.cytevex.tkm.control.fragments.SysinfoFragment
import de.cytevex.tkm.gallery.GalleryFragment
import de.cytevex.tkm.login.LoginActivityNew
import de.cytevex.tkm.model.DoorInfo
import de.cytevex.tkm.model.InHomeConfiguration
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.CacheAssistant
import de.cytevex.tkm.util.ConnectionChangeReceiver
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.ListAndImageLoaders
import de.cytevex.tkm.util.ModalDialogManager
import de.cytevex.tkm.webservice.InHomeDataManager
import de.cytevex.tkm.webservice.connection.ConnectionValidator
import de.jalnotia.sipuseragent.TFCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logging.Level
import logging.ShowLogListActivity

/**
 * Writes shared state in GlobalRepo and InHomeDataManager, which outlive the activity, so its
 * resets in onDestroy and onLogoutClick are seen by every later reader of that state.
 */
class ControlActivity : AppCompatActivity() {

    /**
     * Assigned in setupDrawer, which onCreate calls after setupObservers. The canUseDrawer
     * observer reads it, which works because LiveData only delivers once the activity is started,
     * after onCreate has finished.
     */
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    /**
     * True while the delayed logout in onLogoutClick is pending. onBackPressed ignores the back
     * key during that time.
     */
    private var logOff = false
    /**
     * Set by the login activity's success result or by the service-login callback, and cleared in
     * onDestroy. The serverUrl observer uses it to choose between loading data and logging in
     * first.
     */
    internal var loginSuccess = false
    private val logger = TKMApp.logger.getLoggerKt(javaClass)
    /**
     * Controls whether the network-error item appears in the options menu. The setter calls
     * invalidateOptionsMenu, so onPrepareOptionsMenu applies the new value. openDoor does nothing
     * while it is true.
     */
    var showNetworkErrorMenuItem = false
        internal set(value) {
            field = value
            invalidateOptionsMenu()
        }
    /**
     * Created on first use and scoped to this activity, so the same ViewModel is kept across
     * configuration changes.
     */
    private val mViewModel: ControlViewModel by lazy {
        ViewModelProviders.of(this).get(ControlViewModel::class.java)
    }

    override fun onCreate(saveState: Bundle?) {
        super.onCreate(saveState)
        if (saveState != null) {
            // restored from a saved state, notify that the image list changed
            CacheAssistant.notifyImageListChanged()
        }
        // The content view must be set before anything below, because setupTitle, the observers
        // and the drawer all look up views in this layout.
        setContentView(R.layout.activity_control)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Null shows the toolbar image instead of a text title until actionBarTitle supplies a
        // title.
        setupTitle(null)
        setupObservers()

        // The login result comes back in onActivityResult under REQUEST_CODE_LOGIN.
        checkLoginState()

        setupDrawer()

        setupMenuCallback()

        // Starts App Center with crash reporting enabled.
        initAppCenter()

        // network connection check
        ConnectionChangeReceiver.listener = object : ConnectionChangeReceiver.IConnectionListener {
            override fun connectionChanged(connected: Boolean) {
                logger.doLogFormatted(Level.DEBUG, "Network connection changed, connected: $connected", null)
                if (connected) {
                    val cv = ConnectionValidator()
                    cv.validateConnection()
                } else {
                    showNetworkErrorMenuItem = true
                    // postValue can be called from any thread and delivers the value to observers
                    // on the main thread.
                    GlobalRepo.serverUrl.postValue(null)
                }
            }
        }

        // Without overlay permission, the system settings page is opened, and the answer is read
        // back in onActivityResult under OVERLAY_PERMISSION.
        if (!canDrawOverlays(this)) {
            requestOverlayPermission(OVERLAY_PERMISSION)
        } else {
            mViewModel.chatHeadPossible = true
        }
        // Handles the intent that launched this instance, for example one built by
        // getIncomingCallIntent.
        parseIntent(intent)
    }

    private fun initAppCenter() {
        AppCenter.start(application, "APP_CENTER_SECRET_PLACEHOLDER",
                Crashes::class.java)
    }

    public override fun onStart() {
        super.onStart()
        // Each time the activity becomes visible, the error item is hidden and the connection is
        // checked again.
        showNetworkErrorMenuItem = false
        val cv = ConnectionValidator()
        cv.validateConnection()
    }

    override fun onResume() {
        super.onResume()
        // An empty type makes checkForActiveCall work out the call type from the active call
        // itself.
        checkForActiveCall("")
        // Check if Logger settings should be shown
        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.logging).isVisible = TKMApp.logManagerEnabled
        // The audio settings entry is shown or hidden by the same flag as the logging entry.
        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.audio).isVisible = TKMApp.logManagerEnabled
    }

    /**
     * Resets the shared login state. LiveData gives a new observer the current value, so without
     * this reset a new instance would at once receive the old URL and login status.
     */
    override fun onDestroy() {
        super.onDestroy()
        GlobalRepo.serverUrl.value = null
        GlobalRepo.loginDoneWithStatus.value = GlobalRepo.LOGIN_NONE
        loginSuccess = false
    }

    override fun onBackPressed() {
        // Back is ignored while a call fragment is active or a logout is pending, so neither can
        // be left with the back key.
        if (!GlobalRepo.callFragmentActive && !logOff) {
            super.onBackPressed()
        }
    }

    /**
     * When an existing instance is reused, for example through the SINGLE_TOP flag in
     * infoCallIntent, the call data arrives here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        parseIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled login resets the configuration to an empty InHomeConfiguration and closes
        // the activity. Any other result code counts as success.
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == Activity.RESULT_CANCELED) {
                InHomeDataManager.instance.setConfiguration(InHomeConfiguration())
                finish()
            } else {
                showControlFragment()
                logger.doLogFormatted(Level.DEBUG, "Login activity reports success", null)
                loginSuccess = true
                // LOGIN_SUCCESS makes the status observer load data once a server URL is known.
                GlobalRepo.loginDoneWithStatus.value = GlobalRepo.LOGIN_SUCCESS
                val cv = ConnectionValidator()
                cv.validateConnection()
            }
        }
        // The permission is checked again directly rather than taken from resultCode.
        if (requestCode == ControlActivity.OVERLAY_PERMISSION) {
            mViewModel.chatHeadPossible = canDrawOverlays(this)
        }
    }

    private fun showLogin() {
        val intent = Intent(this, LoginActivityNew::class.java)
        startActivityForResult(intent, REQUEST_CODE_LOGIN)
    }

    /**
     * Visibility is set here when the menu is first built, and again in onPrepareOptionsMenu after
     * each invalidateOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = MenuInflater(this)
        inflater.inflate(R.menu.network_error_menu, menu)

        menu.findItem(R.id.network_error).isVisible = showNetworkErrorMenuItem
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.network_error).isVisible = showNetworkErrorMenuItem
        return true
    }

    private fun setupDrawer() {

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mDrawerToggle = object : ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawerLayout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {}
        mDrawerToggle.isDrawerIndicatorEnabled = true
        // The toggle calls this listener only while the drawer indicator is disabled. If the
        // ViewModel asked for it, the click is sent through toolbarNavigation for an observer to
        // handle; otherwise it acts as back.
        mDrawerToggle.toolbarNavigationClickListener = object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(mViewModel.requestToolbarNavigation){
                    mViewModel.toolbarNavigation.value = true
                }else{
                    onBackPressed()
                }
            }
        }
        // syncState is posted so that it runs after the drawer layout has been laid out, when the
        // drawer's open or closed state is known.
        findViewById<DrawerLayout>(R.id.drawerLayout).post(object : Runnable {
            override fun run() {
                mDrawerToggle.syncState()
            }
        })
    }

    private fun setupMenuCallback() {
        val navigationView = findViewById<NavigationView>(R.id.navigationView)

        // Each selection closes the drawer first and returns true, so the event counts as handled
        // even for ids with no action.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            when (menuItem.itemId) {
                R.id.out_call -> openDoor()
                R.id.logging -> loggingManagement()
                R.id.audio -> audioManagement()
                R.id.impressum -> showImpress()
                R.id.ringTones -> showSelectRingtones()
                R.id.systemInfo -> showSystemInfo()
                R.id.logout -> performLogout()
                else -> unknownMenuEntry()
            }
            true
        }
    }

    private fun setupObservers() {
        // A null or false value locks the drawer closed and hides its icon; only true unlocks it.
        mViewModel.canUseDrawer.observe(this, Observer { canUseDrawer ->
            findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(if (canUseDrawer == true)
                DrawerLayout.LOCK_MODE_UNLOCKED
            else
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            mDrawerToggle.isDrawerIndicatorEnabled = (canUseDrawer == true)
        })

        mViewModel.actionBarTitle.observe(this, Observer { title ->
            setupTitle(title)
        })

        mViewModel.displayHomeAsUp.observe(this, Observer{isShown->
            supportActionBar?.setDisplayHomeAsUpEnabled(isShown == true)
        })
        // The gallery opens only if it was requested and at least one image is cached; otherwise
        // the request is ignored.
        mViewModel.showImageGallery.observe(this, Observer { show ->
            if (show == true && CacheAssistant.getImageList().isNotEmpty()) {
                showGallery()
            }
        })

        // Only the logging entry is updated here; the audio entry is set in onResume.
        mViewModel.navigationMenuChange.observe(this, Observer { changed ->
            if (changed == true) {
                findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.logging).isVisible = TKMApp.logManagerEnabled

                // redraw so the changed menu is shown
                findViewById<NavigationView>(R.id.navigationView).invalidate()
            }
        })

        // A non-blank URL means the server can be reached. If login has already succeeded, data
        // loads at once. Otherwise a service login starts, and its LOGIN_SUCCESS then reaches the
        // status observer, which loads because serverUrlSeen is already true. A null or blank URL
        // means no network.
        GlobalRepo.serverUrl.observe(this, Observer { serverUrl ->
            logger.doLogFormatted(Level.DEBUG, "Server URL observer: $serverUrl", null)
            // For example, null gives false, a string of spaces gives false, and any non-empty URL
            // string gives true.
            serverUrlSeen = serverUrl?.isNotBlank() == true

            if (serverUrlSeen) {
                showNetworkErrorMenuItem = false
                if (loginSuccess) {
                    loadAllDataFromServer()
                } else {
                    logger.doLogFormatted(Level.DEBUG, "Calling service login now", null)
                    InHomeDataManager.instance
                            .callServiceLogin(object : IServiceCallback<String> {
                                override fun onSuccess(obj: ResponseObject<String>) {
                                    loginSuccess = true
                                    GlobalRepo.loginDoneWithStatus.value = GlobalRepo.LOGIN_SUCCESS
                                }

                                // LOGIN_FAILED is ignored by the status observer, so no data loads
                                // until another login succeeds.
                                override fun onError(obj: ResponseObject<String>): Boolean {
                                    GlobalRepo.loginDoneWithStatus.value = GlobalRepo.LOGIN_FAILED
                                    return true
                                }
                            })
                }
            } else {
                logger.doLogFormatted(Level.ERROR, "No local or global network found.", null)
                // Show menu item for reconnect
                showNetworkErrorMenuItem = true
                // Hides any progress overlay left by a load that cannot continue without a
                // network.
                showProgressBar(false)
            }
        })

        // Status values set in this class: LOGIN_NONE after reset (onDestroy, logout), LOGIN_SUCCESS
        // after a successful login, LOGIN_FAILED after a failed service login. Only LOGIN_SUCCESS
        // triggers a load, and only once a server URL has been seen.
        GlobalRepo.loginDoneWithStatus.observe(this, Observer { loginStatus ->
            logger.doLogFormatted(Level.DEBUG, "Login status observer: $loginStatus", null)
            // Covers the case where login finishes after the URL has already been seen. If no URL
            // has been seen yet, the serverUrl observer starts the load later because loginSuccess
            // is then true.
            if (loginStatus != null && loginStatus == GlobalRepo.LOGIN_SUCCESS) {
                if (serverUrlSeen) {
                    loadAllDataFromServer()
                }
            }
        })
    }

    /**
     * Returns true when the caller should stop: an existing call fragment was found, a call screen
     * was just opened, or the active call has no number. Returns false when there is no active
     * call or the call is a storey call, which gets no call screen. For example, an active
     * DoorCall for a cached door with hasVideo false gives CALL_TYPE_AUDIO and opens
     * CallControlFragment with CALL_FROM_DOOR_ACTION.
     */
    private fun checkForActiveCall(type: String): Boolean {
        if(supportFragmentManager.findFragmentByTag(CALL_CONTROL_TAG) != null) {
            return true
        }

        // callFragmentActive stops a second call screen from opening while one is already showing.
        if (GlobalRepo.activeUiCall.value != null && !GlobalRepo.callFragmentActive) {
            val number = GlobalRepo.activeUiCall.value?.number ?: return true
            showProgressBar(false)
            val detectedType = if (type.isEmpty())
                getCallType(GlobalRepo.activeUiCall.value?.callType, number)
            else
                type
            if (CallControlFragment.CALL_TYPE_STOREY == detectedType) {
                return false
            }
            showCallControl(CallControlFragment.CALL_FROM_DOOR_ACTION, number, GlobalRepo.activeUiCall.value?.name, CallControlFragment.CALL_SUB_ACTION_NONE, detectedType)
            return true
        }
        return false
    }

    /**
     * Intents whose type is unknown are dropped, and an active call takes priority over everything
     * else. With no active call, only a call-control intent that has both an action and a number
     * is looked at. A storey call shows the snackbar if a name is present and clears activeUiCall;
     * other types are only logged.
     */
    private fun parseIntent(intent: Intent?) {
        if (intent != null) {
            // A missing extra becomes an empty string, which makes checkForActiveCall work out the
            // type itself. The extra-free infoCallIntent takes this path.
            val type = intent.getStringExtra(CallControlFragment.CALL_TYPE) ?: ""
            if (CallControlFragment.CALL_TYPE_UNKNOWN == type) {
                // Call type could not be determined, ignore this intent
                return
            }
            // Check for active call
            if (checkForActiveCall(type)) {
                return
            }

            // Here with no active call, intent might start a new one.
            if (intent.getStringExtra(TARGET_FRAGMENT) == CallControlFragment.CALL_CONTROL_FRAGMENT) {
                val action = intent.getStringExtra(CallControlFragment.ACTION)
                if (action != null) {
                    val subAction = intent.getStringExtra(CallControlFragment.SUB_ACTION)
                    val number = intent.getStringExtra(CallControlFragment.NUMBER)
                    if (number != null) {
                        val name = intent.getStringExtra(CallControlFragment.NAME)
                        if (CallControlFragment.CALL_TYPE_STOREY == type) {
                            if (name != null) {
                                    showStoreySnackbar(name)
                            }
                            GlobalRepo.activeUiCall.value = null
                        } else {
                            logger.doLogFormatted(Level.DEBUG, "Parsed intent for door: $number, action: $action", null)
                            if (CallControlFragment.CALL_FROM_DOOR_ACTION == action) {
                                logger.doLogFormatted(Level.ERROR, "Shouldn't be called, would cause double ringtone", null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Whether the last serverUrl value was non-blank. Only the serverUrl observer writes it, and
     * the login-status observer reads it to decide whether loading may start.
     */
    internal var serverUrlSeen = false

    /**
     * Replaces the content without adding to the back stack, so the control fragment is the root
     * that back navigation returns to.
     */
    private fun showControlFragment() {
        val controlFragment = ControlFragment.newInstance()
        val manager = this.supportFragmentManager
        val trans = manager.beginTransaction()
        trans.replace(R.id.contentFrame, controlFragment).commit()
    }

    /**
     * The ringtone, system info, legal and gallery screens all replace the content frame and go on
     * the back stack under CONTROL_TAG, so back returns to the screen shown before.
     */
    private fun showSelectRingtones() {

        val ringtoneFragment = RingtoneFragment.newInstance()
        val manager = this.supportFragmentManager
        val trans = manager.beginTransaction()
        trans.replace(R.id.contentFrame, ringtoneFragment)
                .addToBackStack(CONTROL_TAG)
                .commit()
    }

    private fun showSystemInfo() {

        val sysFragment = SysinfoFragment.newInstance()
        val manager = this.supportFragmentManager
        val trans = manager.beginTransaction()
        trans.replace(R.id.contentFrame, sysFragment)
                .addToBackStack(CONTROL_TAG)
                .commit()
    }

    private fun showImpress() {
        val impressumFragment = ImpressumFragment.newInstance()
        val manager = this.supportFragmentManager
        val trans = manager.beginTransaction()
        trans.replace(R.id.contentFrame, impressumFragment)
                .addToBackStack(CONTROL_TAG)
                .commit()
    }

    private fun showGallery() {

        val galleryFragment = GalleryFragment.newInstance()
        val manager = this.supportFragmentManager
        val trans = manager.beginTransaction()
        trans.replace(R.id.contentFrame, galleryFragment)
                .addToBackStack(CONTROL_TAG)
                .commit()
    }

    /**
     * Call screens go on the back stack under CALL_CONTROL_TAG, which keeps their entries apart
     * from the CONTROL_TAG screens.
     */
    private fun showCallControl(action: String?, doorNumber: String?, doorName: String?, subAction: String?, callType: String?) {

        val callFragment = CallControlFragment.newInstance(action, doorNumber, doorName, subAction, callType)
        val manager = this.supportFragmentManager
        val trans = manager.beginTransaction()
        trans.replace(R.id.contentFrame, callFragment)
                .addToBackStack(CALL_CONTROL_TAG)
                .commit()
    }

    /**
     * Asks for confirmation first. Only the positive button leads to onLogoutClick; the negative
     * listener does nothing.
     */
    private fun performLogout() {
        ModalDialogManager.handleMessage(this, "",
                this.getString(R.string.logout_message),
                R.string.logout_string, DialogInterface.OnClickListener { dialog, which -> onLogoutClick() }, DialogInterface.OnClickListener { di, i -> })
    }

    private fun loggingManagement() {
        val intent = Intent(this, ShowLogListActivity::class.java)
        startActivity(intent)
    }


    private fun audioManagement() {
        val intent = Intent(this, AudioSettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * LENGTH_INDEFINITE keeps the bar up until OK is pressed or the 25-second job dismisses it.
     * Any earlier timer is cancelled first, so only the newest job can clear snackbarJob. The name
     * parameter does not change the text shown.
     */
    private fun showStoreySnackbar(name: String) {
        val snackbar = Snackbar.make(findViewById(android.R.id.content),
                this.getString(R.string.notification_text_storeycall), Snackbar.LENGTH_INDEFINITE)

        // Kill existing job
        snackbarJob?.cancel()
        snackbarJob = GlobalScope.launch(Dispatchers.Main) {
            delay(25000L)
            snackbarJob = null
            snackbar.dismiss()
        }
        snackbar.setAction(android.R.string.ok, object : View.OnClickListener{
            override fun onClick(v: View?) {
                // nothing to do, the action only dismisses the snackbar
            }
        })

        // Show it
        snackbar.show()
    }

    /**
     * Does nothing while the error item is shown or no doors are cached. With one door it starts
     * an outgoing video call to that door; with several it opens the door picker. The back-stack
     * name matches the type of fragment chosen.
     */
    private fun openDoor() {
        if(showNetworkErrorMenuItem) {
            return
        }

        val list = CacheAssistant.getDoorList()
        if (list.isEmpty()) {
            return
        }
        val fragment: Fragment
        val trans = this.supportFragmentManager.beginTransaction()
        if (list.size > 1) {
            val doorInfo = list[0]
            logger.doLogFormatted(Level.DEBUG,
                    "Door to call: name: ${doorInfo.name}, number: ${doorInfo.number}", null)
            fragment = DoorSelectFragment.newInstance()


        } else {
            val doorInfo = list[0]
            logger.doLogFormatted(Level.DEBUG,
                    "Door to call: name: ${doorInfo.name}, number: ${doorInfo.number}", null)
            fragment = CallControlFragment.newInstance(CallControlFragment.CALL_TO_DOOR_ACTION, doorInfo.number, doorInfo.name, CallControlFragment.CALL_SUB_ACTION_NONE, CallControlFragment.CALL_TYPE_VIDEO)
        }


        trans.replace(R.id.contentFrame, fragment)
                .addToBackStack(if (fragment is CallControlFragment) CALL_CONTROL_TAG else CONTROL_TAG)
                .commit()
    }

    private fun unknownMenuEntry() {
    }

    /**
     * The progress overlay and logOff block interaction and the back key, and prepareForLogout
     * runs at once. After DELAY_FINISH_LOGOUT the configuration is cleared, the status is reset
     * and the login is shown, and its result returns to onActivityResult.
     */
    private fun onLogoutClick() {
        showProgressBar(true)
        logOff = true
        InHomeDataManager.instance.prepareForLogout()
        GlobalScope.launch(Dispatchers.Main) {
            // Wait before resetting the configuration and showing the login
            delay(DELAY_FINISH_LOGOUT) // 5 sec
            InHomeDataManager.instance.setConfiguration(InHomeConfiguration())
            showProgressBar(false)
            // Resetting to LOGIN_NONE means the next login's LOGIN_SUCCESS is a real value change
            // for the status observer.
            GlobalRepo.loginDoneWithStatus.value = GlobalRepo.LOGIN_NONE
            logOff = false
            showLogin()
        }
    }

    /**
     * isUserValidated decides the first screen at creation: the login activity or the control
     * fragment.
     */
    private fun checkLoginState() {
        if (!InHomeDataManager.instance.isUserValidated()) {
            showLogin()
        } else {
            showControlFragment()
        }
    }

    /**
     * Called by either observer once a URL and a successful login are both in place. Service
     * instances are set up before the contact list is requested, and contact-list results need no
     * handling here. A new image-list load starts only when the cache is empty and no load is
     * running. If a list is cached it is published again so observers refresh; while a load is
     * running nothing is published here.
     */
    internal fun loadAllDataFromServer() {
        InHomeDataManager.instance.initializeAllServiceInstances()
        InHomeDataManager.instance.loadContactList(object : IServiceCallback<List<DoorInfo>> {
            override fun onError(obj: ResponseObject<List<DoorInfo>>): Boolean {
                return false
            }

            override fun onSuccess(obj: ResponseObject<List<DoorInfo>>) {
                // contact list has been loaded
            }
        })
        // Let's load ImageList, if it was not already loaded or is loading
        if (CacheAssistant.getImageList().isEmpty() && !ListAndImageLoaders.imageListLoading) {
            showProgressBar(true)
            // The coroutine runs on the main dispatcher, so the views and LiveData value are
            // updated on the UI thread, while the list is loaded on Default.
            GlobalScope.launch(Dispatchers.Main) {
                val list = withContext(Dispatchers.Default) { ListAndImageLoaders.loadImageList() }
                showProgressBar(false)
                GlobalRepo.imageListLoaded.value = list
                // Prune the image cache
                withContext(Dispatchers.Default) { ListAndImageLoaders.pruneImageCache() }
            }
        } else {
            showProgressBar(false)
            // Reuse the already loaded image list
            if (!ListAndImageLoaders.imageListLoading) {
                GlobalRepo.imageListLoaded.value = CacheAssistant.getImageList()
            }
        }
    }

    /**
     * The text title and the logo image are never shown together. A non-null title, even an empty
     * one, shows the text and hides the image; null does the reverse.
     */
    private fun setupTitle(title: String?) {
        if(title != null){
            with(findViewById<TextView>(R.id.toolbarTitle)){
                text = title
                visibility = View.VISIBLE
            }
            with(findViewById<ImageView>(R.id.toolbarImage)){
                visibility = View.GONE
            }
        }else{
            with(findViewById<TextView>(R.id.toolbarTitle)){
                visibility = View.GONE
            }
            with(findViewById<ImageView>(R.id.toolbarImage)){
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * The dark overlay is always shown and hidden together with the spinner.
     */
    internal fun showProgressBar(showIt: Boolean) {
        if (showIt) {
            findViewById<FrameLayout>(R.id.darkTransparentControl).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.darkTransparentControl).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }
    }

    /**
     * The package URI opens the overlay settings page for this app itself rather than the list of
     * all apps.
     */
    private fun requestOverlayPermission(requestCode: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        intent.data = Uri.parse("package:$packageName")
        startActivityForResult(intent, requestCode)
    }

    companion object {

        /**
         * Declared as Long because delay takes its milliseconds as a Long.
         */
        private const val DELAY_FINISH_LOGOUT = 2500 * 2L
        /**
         * These request codes only need to differ from each other, since onActivityResult tells
         * login results and overlay results apart by them.
         */
        private const val REQUEST_CODE_LOGIN = 0xC49

        const val OVERLAY_PERMISSION = 0x4D2
        /**
         * Kept in the companion, so one job is shared by all instances and outlives any single
         * activity.
         */
        var snackbarJob: Job? = null
        private val log = TKMApp.logger.getLoggerKt("ControlActivity Comp")

        const val TARGET_FRAGMENT = "targetFragment"

        const val CALL_CONTROL_TAG = "call_control_tag"
        const val CONTROL_TAG = "control_tag"

        fun canDrawOverlays(context: Context): Boolean {
            return Settings.canDrawOverlays(context)
        }

        /**
         * Builds the intent that parseIntent reads: the target fragment, the from-door action, an
         * optional sub-action, the number, the name, and a call type resolved now from the door
         * list. NEW_TASK is needed to start an activity from the application context.
         */
        fun getIncomingCallIntent(number: String, name: String, subAction: String? = null, callType: TFCall.CallType): Intent {
            log.doLogFormatted(Level.DEBUG, "Get call intent for $number", null)

            val intent = Intent(TKMApp.appContext, ControlActivity::class.java)
            intent.putExtra(TARGET_FRAGMENT, CallControlFragment.CALL_CONTROL_FRAGMENT)
            intent.putExtra(CallControlFragment.ACTION, CallControlFragment.CALL_FROM_DOOR_ACTION)
            intent.putExtra(CallControlFragment.SUB_ACTION, subAction)
            intent.putExtra(CallControlFragment.NUMBER, number)
            intent.putExtra(CallControlFragment.NAME, name)
            intent.putExtra(CallControlFragment.CALL_TYPE, getCallType(callType, number))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        /**
         * Maps the SIP call type to a CallControlFragment type string, and treats a door missing
         * from the cache as video-capable. For example, StoreyCall gives CALL_TYPE_STOREY, and
         * DoorCall with hasVideo false gives CALL_TYPE_AUDIO. Null and any other type give
         * CALL_TYPE_UNKNOWN, which parseIntent drops.
         */
        private fun getCallType(callType: TFCall.CallType?, number: String): String {
            // Get correct type, check the door list for video support
            val doorInfo = CacheAssistant.instance.getDoorForNumber(number)
            val hasVideo = doorInfo?.hasVideo ?: true
            return when (callType) {
                TFCall.CallType.InternalCall, TFCall.CallType.Standard -> CallControlFragment.CALL_TYPE_INTERN
                TFCall.CallType.DoorCall -> if (hasVideo) CallControlFragment.CALL_TYPE_VIDEO else CallControlFragment.CALL_TYPE_AUDIO
                TFCall.CallType.StoreyCall -> CallControlFragment.CALL_TYPE_STOREY
                else -> CallControlFragment.CALL_TYPE_UNKNOWN
            }
        }

        /**
         * With CLEAR_TOP and SINGLE_TOP, an existing instance is brought to the front and gets the
         * intent in onNewIntent. With no extras, parseIntent only checks for an active call.
         */
        val infoCallIntent: Intent
            get() {
                val intent = Intent(TKMApp.appContext, ControlActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                return intent
            }

        /**
         * Has CLEAR_TOP without SINGLE_TOP, so under a standard launch mode an existing instance
         * is finished and recreated rather than reused.
         */
        val chatHeadCallIntent: Intent
            get() {
                val chatHeadIntent = Intent(TKMApp.appContext, ControlActivity::class.java)
                chatHeadIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                return chatHeadIntent
            }

        /**
         * Computed once, on first access, from the default display; later rotation or display
         * changes do not update it.
         */
        val screenWidthPx: Int by lazy {
            val windowManager: WindowManager = TKMApp.appContext.getSystemService(WindowManager::class.java)
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            dm.widthPixels
        }
    }
}
