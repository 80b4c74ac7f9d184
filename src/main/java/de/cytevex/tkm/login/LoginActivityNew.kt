/*
 * Runs the login screen: it collects a server address, user name and password, checks that all
 * three are present, and hands them to InHomeDataManager to log in. The server address comes only
 * from BoxFinderActivity, which is opened on start when the field is empty, on a tap at the
 * field's right end, or from the account-in-use dialog; its result is stored in addressFromFinder,
 * and watcherAddress pins the field to that value. Each text change runs validateInput through
 * setupLoginButton, which also refreshes serverUrl, and login later reads that URL. Errors reach
 * handleError through ErrorManager only between onResume and onPause, and they unlock the inputs
 * again.
 */
package de.cytevex.tkm.login

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.model.TKMStatusCode
import de.cytevex.tkm.permissions.PermissionHelper
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.ConnectionChangeReceiver
import de.cytevex.tkm.util.ErrorManager
import de.cytevex.tkm.util.IErrorManager
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.ModalDialogManager
import de.cytevex.tkm.util.TKMConstants
import de.cytevex.tkm.webservice.InHomeDataManager

import java.net.MalformedURLException
import java.net.URL

import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout

class LoginActivityNew : AppCompatActivity(), IErrorManager {
    /**
     * Set in onCreate and read by fillLoginForm and login, so neither may run before onCreate.
     */
    private lateinit var mMainService: InHomeDataManager
    private val log = TKMApp.logger.getLoggerKt(this.javaClass)
    /**
     * Last address the finder returned. watcherAddress writes it back into the server field on
     * every edit, so the field can only hold this value.
     */
    private var addressFromFinder = ""
    /**
     * Written as a side effect of validateInput and read by login; it keeps its old value when the
     * server field is empty.
     */
    private var serverUrl: URL? = null
    // the views of activity_login
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    /**
     * These lazy lookups resolve on first access, which must come after setContentView in
     * onCreate.
     */
    private val nameInputText by lazy { findViewById<TextInputEditText>(R.id.nameInputText) }
    private val serverInputText by lazy { findViewById<TextInputEditText>(R.id.serverInputText) }
    private val passwordInputText by lazy { findViewById<TextInputEditText>(R.id.passwordInputText) }
    private val loginButton by lazy { findViewById<Button>(R.id.loginButton) }
    private val serverInput by lazy { findViewById<TextInputLayout>(R.id.serverInput) }
    private val mailAddress by lazy { findViewById<TextInputLayout>(R.id.mailAddress) }
    private val passwordInput by lazy { findViewById<TextInputLayout>(R.id.passwordInput) }

    /**
     * Stores the flag before invalidating, so that onPrepareOptionsMenu reads the new value when
     * the menu is rebuilt.
     */
    private fun setShowNetworkMenuItem(value: Boolean) {
        showNetworkMenuItem = value
        invalidateOptionsMenu()
    }

    private var showNetworkMenuItem = false

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The close icon set in onCreate sends the whole task to the background instead of
                // finishing this activity; returning true consumes the event.
                moveTaskToBack(true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_login)
        setSupportActionBar(toolbar)
        mMainService = InHomeDataManager.instance

        supportActionBar?.setDisplayShowTitleEnabled(false)
        val discardIcon = ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp)
        discardIcon?.setTint(getColor(R.color.default_icon_tint_color))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(discardIcon)


        // Both fields use the visible-password variation, so their text stays readable while
        // typed.
        nameInputText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        serverInputText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

        //setup input fields object;
        nameInputText.addTextChangedListener(watcher)
        serverInputText.addTextChangedListener(watcherAddress)
        passwordInputText.addTextChangedListener(watcher)
        //the 'go' action of the keyboard starts the login process
        passwordInputText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(tv: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Only the Go action with a non-empty password starts a login. Any other action
                // just refreshes the button and returns false, so the default editor handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_GO && tv.text.isNotEmpty()) {
                    loginAfterCheck(true)
                    return true
                }
                setupLoginButton()
                return false
            }
        })

        // a tap on the right end of the server field opens the gateway finder
        serverInputText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null && event.action == MotionEvent.ACTION_UP) {
                    val textField = v as TextInputEditText
                    // A touch counts only when the finger lifts inside the right padding area,
                    // where the end icon is drawn. Returning true consumes it, and a touch
                    // anywhere else falls through to normal editing.
                    if (event.x.toInt() >= textField.right - textField.totalPaddingRight) {
                        openGatewayFinder()
                        return true
                    }
                }
                return false
            }
        })

        //button listener calls login routine.
        loginButton.setOnClickListener {
            loginAfterCheck(true)
        }

        // shows a hint when the account is already in use
        GlobalRepo.userAlreadyInUse.value = false
        GlobalRepo.userAlreadyInUse.observe(this, Observer {
            if (it == false) {
                return@Observer
            }
            ModalDialogManager.handleMessage(
                this,
                getString(R.string.dialog_hint),
                getString(
                    TKMStatusCode.getDisplayMessageForCode(
                        TKMStatusCode.RPC_ACC_IN_USE.value
                    )
                ),
                R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    openGatewayFinder()
                    // The positive button reopens the finder to choose another gateway and unlocks
                    // the inputs, which login had locked.
                    lockUI(false)
                },
                ModalDialogManager.defaultNegativeListener
            )
        })
    }

    override fun onResume() {
        super.onResume()

        //set error handler
        ErrorManager.instance.registerHandler(this, true)

        fillLoginForm()

        // This runs on every resume, so a denied permission is requested again or explained each
        // time the screen returns.
        if (!PermissionHelper.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            requestMicrophonePermission()
        }

        // The network menu item shows whenever ConnectionChangeReceiver reports no connection.
        setShowNetworkMenuItem(!ConnectionChangeReceiver.connected)
        setupLoginButton()
    }

    override fun onPause() {
        super.onPause()

        //remove error handler
        ErrorManager.instance.unregisterHandler(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // REQUEST_CODE_BOX_FINDER is the one openGatewayFinder uses. A cancelled finder also
        // finishes this screen as cancelled.
        if (requestCode == TKMConstants.REQUEST_CODE_BOX_FINDER) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra(TKMConstants.INTENT_KEY_IP_ADDRESS)
                if (!result.isNullOrBlank()) {
                    // addressFromFinder must be set before setText, because setText fires
                    // watcherAddress, which replaces the text with addressFromFinder.
                    addressFromFinder = result
                    serverInputText.setText(result)
                    nameInputText.requestFocus()
                    // The keyboard is shown after a 150 ms delay, once the focus change from
                    // requestFocus has taken effect.
                    nameInputText.postDelayed(object : Runnable {
                        override fun run() {
                            val imm: InputMethodManager = getSystemService(InputMethodManager::class.java)
                            imm.showSoftInput(nameInputText, InputMethodManager.SHOW_IMPLICIT)
                        }
                    }, 150)
                }
                setupLoginButton()

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled finder ends this screen as cancelled. This also happens when
                // fillLoginForm opened the finder on start.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = MenuInflater(this)
        // This uses a fresh MenuInflater instead of the activity's; visibility then follows
        // showNetworkMenuItem.
        menuInflater.inflate(R.menu.network_error_menu, menu)
        val networkItem = menu.findItem(R.id.network_error)
        networkItem?.isVisible = showNetworkMenuItem
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val networkItem = menu.findItem(R.id.network_error)
        // This runs after each invalidateOptionsMenu, so the item tracks the flag after the first
        // creation.
        networkItem?.isVisible = showNetworkMenuItem
        return true
    }

    //region setup methods

    /**
     * If local storage contains password or name, they will be pasted into the login field.
     */
    private fun fillLoginForm() {
        // Only empty fields are filled, so text the user typed survives a pause and resume. A
        // blank finder result leaves the server field empty, and the following onResume opens the
        // finder again.
        if (nameInputText.text.isNullOrEmpty()) {
            nameInputText.setText(mMainService.username)
        }
        if (passwordInputText.text.isNullOrEmpty()) {
            passwordInputText.setText(mMainService.password)
        }
        if (serverInputText.text.isNullOrEmpty()) {
            openGatewayFinder()
        }
    }

    /**
     * Checks input fields, for login ability
     * @param triggeredByUser the input fields can be incorrect, but when triggered by the user it should show an error message.
     * if not triggerd by user just fail silently
     */
    private fun loginAfterCheck(triggeredByUser: Boolean) {
        // The button and the network item are cleared before validation, so a second tap during
        // the check cannot start another login.
        loginButton.isEnabled = false
        setShowNetworkMenuItem(false)

        // hide the keyboard if a view has focus
        val view = this.currentFocus
        if (view != null) {
            val inputManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        val inputValid = validateInput()
        // Invalid input enables the button again at once, so the user can correct it and retry.
        loginButton.isEnabled = !inputValid
        if (inputValid) {
            login()
        } else if (triggeredByUser) {
            val userNameInputText = nameInputText.text
            val userPassWordText = passwordInputText.text
            // When both name and password are set, the failure came from a missing or malformed
            // server address, and the method returns without a message.
            if (!userNameInputText.isNullOrEmpty() && !userPassWordText.isNullOrEmpty()) {
                return
            } else {
                ModalDialogManager.handleMessage(
                    this,
                    getString(R.string.login_enter_user_and_password),
                    "",
                    ModalDialogManager.defaultPositiveActionText,
                    ModalDialogManager.defaultPositiveListener,
                    ModalDialogManager.defaultNegativeListener,
                    true,
                    false
                )
            }
        }
    }

    /**
     * Locks the UI and calls the login service
     */
    private fun login() {
        lockUI(true)
        InHomeDataManager.instance.getConfiguration().localConfiguration.serverUrl = serverUrl?.host
        mMainService.username = nameInputText.text.toString()
        mMainService.password = passwordInputText.text.toString()
        mMainService.callServiceLogin(object : IServiceCallback<String> {
            override fun onSuccess(obj: ResponseObject<String>) {
                val error = obj.error
                // A response without an error marks the user as logged in and returns RESULT_OK to
                // the caller. An error response clears that flag and unlocks the form so the user
                // can retry.
                if (!error.isError()) {
                    mMainService.setUserLoggedInPersistent(true)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    mMainService.setUserLoggedInPersistent(false)
                    lockUI(false)
                }
            }

            override fun onError(obj: ResponseObject<String>): Boolean {
                // Returns false without unlocking the UI here; any unlocking on failure happens in
                // handleError, which calls lockUI(false).
                return false
            }
        })
    }

    /**
     * Validates input, does not actually check user credentials.
     * @return true if the server address, the username and the password are all set.
     */
    private fun validateInput(): Boolean {
        var serverText = serverInputText.text
        if (!serverText.isNullOrEmpty()) {
            try {
                serverUrl = URL("http://$serverText")
            } catch (e: MalformedURLException) {
                return false
            }
        }
        serverText = serverInputText.text
        val userNameText = nameInputText.text
        val passWordText = passwordInputText.text

        // The result depends only on the three fields being non-empty and the address parsing; the
        // credentials are not checked here.
        return (!serverText.isNullOrEmpty() && !userNameText.isNullOrEmpty() && !passWordText.isNullOrEmpty())
    }

    private fun setupLoginButton() {
        // Invalid input leaves the button blank on a dark green background, while valid input
        // shows the login label on light green. The button stays clickable either way, and
        // loginAfterCheck checks again.
        if (!validateInput()) {
            loginButton.text = ""
            loginButton.setBackgroundColor(resources.getColor(android.R.color.holo_green_dark, null))
        } else {
            loginButton.text = getString(R.string.login)
            loginButton.setBackgroundColor(resources.getColor(android.R.color.holo_green_light, null))
        }
    }
    //endregion

    //region helper functions
    /**
     * Updates the login button on every text change.
     */
    private val watcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            setupLoginButton()
        }
    }

    /**
     * Use when Adress Text Change, because it needs to restore the address from finder
     */
    private val watcherAddress: TextWatcher = object : TextWatcher {
        // The changing flag guards against recursion: clear and insert fire afterTextChanged
        // again, and the flag makes those nested calls skip the restore.
        var changing = false
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            if (!changing) {
                changing = true
                // Any typed change is thrown away and replaced with addressFromFinder. If the
                // finder has not returned yet, the field becomes empty.
                editable?.clear()
                editable?.insert(0, addressFromFinder)
                changing = false
            }
            setupLoginButton()
        }
    }

    /**
     * locks the UI. Use while a network service is called.
     */
    internal fun lockUI(lock: Boolean) {
        // Locking disables the button and all three input layouts; handleError and the
        // account-in-use dialog call this with false.
        loginButton.isEnabled = !lock
        serverInput.isEnabled = !lock
        mailAddress.isEnabled = !lock
        passwordInput.isEnabled = !lock
    }

    // The request code must match the check in onActivityResult.
    internal fun openGatewayFinder() {
        val intent = Intent(this, BoxFinderActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing finder instance in this task and closes any
        // activities above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(intent, TKMConstants.REQUEST_CODE_BOX_FINDER)
    }

    private fun showNetworkConnectionError(show: Boolean) {
        setShowNetworkMenuItem(show)
        invalidateOptionsMenu()
    }
    //endregion

    /**
     * implementation of [IErrorManager.handleError]
     * displays the error as a modal dialog over the current Activity and
     * takes care of additional UI changes on error cases
     *
     * @param e
     * @return `true`, if error has been handled, `false` otherwise
     */
    override fun handleError(e: Exception): Boolean {
        // The inputs are unlocked first, for every exception, even one that is not handled below.
        lockUI(false)

        if (e is de.cytevex.tkm.model.Error) {
            // Only external model errors are handled: the password is cleared and the message
            // shown on the UI thread. Clearing the password makes setupLoginButton show the
            // invalid state, and other model errors return false.
            if (e.isExternalError) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val passwordInputField = findViewById<TextInputEditText>(R.id.passwordInputText)
                        passwordInputField?.run {
                            setText("")
                        }
                        setupLoginButton()
                        ModalDialogManager.handleMessage(
                            this@LoginActivityNew,
                            getString(e.displayMessage),
                            "",
                            ModalDialogManager.defaultPositiveActionText,
                            ModalDialogManager.defaultPositiveListener,
                            ModalDialogManager.defaultNegativeListener,
                            true,
                            false
                        )
                    }
                })
                return true
            }
        } else if (e is VolleyError) {
            if (e is TimeoutError ||
                e is NoConnectionError ||
                e is AuthFailureError ||
                e is ServerError ||
                e is NetworkError ||
                e is ParseError
            ) {
                // every Volley error is reported as not reachable
            }
            // Any VolleyError, whatever its subclass, shows the network menu item and the
            // not-reachable dialog.
            showNetworkConnectionError(true)
            ModalDialogManager.handleMessage(
                this,
                getString(R.string.error_not_reachable),
                getString(R.string.error_not_reachable_text),
                ModalDialogManager.defaultPositiveActionText,
                ModalDialogManager.defaultPositiveListener,
                ModalDialogManager.defaultNegativeListener,
                true,
                false
            )
            return true
        }

        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val view = loginButton
        // The request code matches the one passed in requestMicrophonePermission, and only a
        // denial of the first requested permission shows the explanation.
        if (requestCode == 42 && grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED && view != null) {
            Snackbar.make(view, R.string.permission_microphone_explanation, Snackbar.LENGTH_LONG)
                .show()
        }
    }

    private fun requestMicrophonePermission() {
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after a permanent denial. The stored asked flag tells the two cases apart.
        val explanationNeeded = PermissionHelper.wasAsked(Manifest.permission.RECORD_AUDIO) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        if (explanationNeeded) {
            // the permission was denied for good, so explain why it's needed
            // and give an option to open the settings
            val snackbar = Snackbar.make(
                loginButton, R.string.permission_microphone_explanation,
                Snackbar.LENGTH_LONG
            )
            // A 5000 ms duration replaces LENGTH_LONG, leaving more time to reach the settings
            // action.
            snackbar.duration = 5000
            snackbar.setAction(R.string.open_settings) { PermissionHelper.startSGSettingsActivity(this) }
            snackbar.show()
        } else {
            // The asked flag is stored before the request, so on the next resume a permanent
            // denial is detected and explained instead of requested again.
            PermissionHelper.setAsked(Manifest.permission.RECORD_AUDIO, true)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 42)
        }
    }

}
