/*
 * Lets the user pick a log level, browse the collected log messages and mail the zipped log files
 * together with app, server and device details. onCreate wires the buttons and the level radio
 * group, then restores the saved level and starts an observer. It then calls fillInfoList, which
 * adds the app version and asks the server for its version. When a server name arrives, the
 * observer appends server and device lines and enables sending. The show button pushes
 * LogListFragment. The send button zips every file in the logs directory, exposes it through a
 * FileProvider URI and opens a mailto intent.
 */
package logging

import android.app.ListFragment
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import de.cytevex.sg.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.model.Version
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.ModalDialogManager
import de.cytevex.tkm.util.TKMConstants
import de.cytevex.tkm.webservice.InHomeDataManager
import de.tw.kotlinutils.int
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipOutputStream

class ShowLogListActivity : AppCompatActivity() {

    /**
     * Filled by refreshLogData and extended by LogListFragment, so it must be assigned before the
     * fragment touches it or the lateinit access throws.
     */
    private lateinit var logData: MutableList<String>
    private val log = TKMApp.logger.getLoggerKt(this::class.java)

    private val logsDir = File(TKMApp.appContext.filesDir, "logs")
    private val zipDir = File(TKMApp.appContext.filesDir, "logs/zip")
    private val prefs = TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
    /**
     * Holds a Level ordinal under the key LogLevel, defaulting to ERROR's ordinal;
     * handleLevelSetting writes it and setLogLevelUi reads it back.
     */
    private var storedLogLevel by prefs.int(Level.ERROR.ordinal, "LogLevel")

    /**
     * Lines used both as the mail body and as the top of the log list: the app version first, then
     * server and device lines once a server name arrives.
     */
    private val appServerInfo: MutableList<String> = ArrayList()
    private var serverVersion: String = ""
    /**
     * Only non-null values make the observer append lines, so null means no server reply yet.
     */
    private val serverName = MutableLiveData<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logging)
        setSupportActionBar(findViewById<Toolbar>(de.cytevex.tkm.R.id.toolbar))
        setActionBarForActivity()

        findViewById<Button>(de.cytevex.tkm.R.id.showLog).setOnClickListener {
            // The log is read here and again in the fragment's onCreate.
            supportActionBar?.setTitle(getString(R.string.logging_data_header))
            refreshLogData()
            val frag = LogListFragment()
            fragmentManager
                .beginTransaction()
                .replace(R.id.contentFrame, frag)
                .addToBackStack(null)
                .commit()
        }

        findViewById<Button>(de.cytevex.tkm.R.id.sendLog).setOnClickListener {
            // Nothing happens when the address field is empty.
            if (!findViewById<TextInputEditText>(de.cytevex.tkm.R.id.addressInputText).text.isNullOrEmpty()) {
                composeEmail(findViewById<TextInputEditText>(de.cytevex.tkm.R.id.addressInputText).text.toString())
            }
        }
        // The serverName observer enables it; if the request fails or returns no name it stays
        // disabled.
        findViewById<Button>(de.cytevex.tkm.R.id.sendLog).isEnabled = false

        findViewById<RadioGroup>(de.cytevex.tkm.R.id.loggingGroup).setOnCheckedChangeListener { _, checkedId ->
            handleLevelSetting(checkedId)
        }
        // Prefills the recipient field, which the user can still edit.
        findViewById<TextInputEditText>(de.cytevex.tkm.R.id.addressInputText).setText("logs@vendor.example")

        // The listener is already set, so checking the saved button can fire handleLevelSetting,
        // which stores the same level again and applies it to TKMApp.
        setLogLevelUi()
        setupObservers()
        fillInfoList()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                // With the log fragment on the back stack, Up pops it and restores the activity
                // title; with no entry it closes the activity.
                if (fragmentManager.backStackEntryCount >= 1) {
                    setActionBarForActivity()
                    fragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private fun setActionBarForActivity() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.logging_activity_header))
    }

    /**
     * Refreshes logData, zips the log files and builds an ACTION_SENDTO mailto intent with the
     * info lines as text. The zip is attached as EXTRA_STREAM and clip data with a read-URI grant,
     * so the mail app can open it. If zip returns null nothing happens; if no activity handles the
     * intent, a modal dialog reports it and its positive action goes back.
     */
    private fun composeEmail(addresses: String) {
        refreshLogData()

        val context = applicationContext
        val contentResolver = context.contentResolver

        val zipped = zip() //Preparing content to send
        zipped?.let {
            val clip: ClipData = ClipData.newUri(contentResolver, null, zipped)
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "application/x-compressed"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.data = Uri.parse("mailto:$addresses")
            intent.putExtra(Intent.EXTRA_SUBJECT, "Log data")
            val text = StringBuilder()
            // One info entry per line, e.g. entries a and b give "a\nb\n".
            appServerInfo.forEach { text.append(it).append("\n") }
            intent.putExtra(Intent.EXTRA_TEXT, text.toString())
            intent.putExtra(Intent.EXTRA_STREAM, zipped)
            intent.setClipData(clip)

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                val notAvailableMsg = getString(R.string.send_logging_not_msg)
                val notAvailableTitle = getString(R.string.send_logging_not_title)

                ModalDialogManager.handleMessage(
                    this, notAvailableTitle, notAvailableMsg,
                    ModalDialogManager.defaultPositiveActionText,
                    DialogInterface.OnClickListener { _, _ ->
                        onBackPressed()
                    },
                    ModalDialogManager.defaultNegativeListener, true, false
                )
            }
        }
    }

    /**
     * Rebuilds logData.zip in zipDir and returns its content URI from the FileProvider authority,
     * or null if writing the archive fails.
     */
    private fun zip(): Uri? {
        if (!zipDir.isDirectory) {
            zipDir.mkdirs()
        }
        if (!logsDir.isDirectory) {
            logsDir.mkdirs()
        }

        val zipFile = File(zipDir, "logData.zip")
        // An old archive is removed so the file is recreated empty.
        if (zipFile.exists()) {
            zipFile.delete()
        }
        zipFile.createNewFile()
        try {
            // use also closes the stream when adding a file fails.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOutputStream ->
                val fileList = logsDir.listFiles().filter {
                    // zipDir lies inside logsDir; skipping directories keeps the archive from
                    // containing itself.
                    !it.isDirectory
                }
                fileList.forEach { file ->
                    LogUtil.addToZipFile(logsDir, file.name, zipOutputStream)
                }

                zipOutputStream.close()
            }
        } catch (e: Exception) {
            // Any failure while creating or adding entries makes composeEmail send nothing.
            e.printStackTrace()
            return null
        }

        val context = applicationContext
        return FileProvider.getUriForFile(
            context,
            "de.cytevex.sg.fileprovider", zipFile
        )
    }

    /**
     * Maps a radio button id to a Level, stores its ordinal and applies it app-wide. An unknown
     * id, including -1 from a cleared group, falls back to ERROR, the same default as the
     * preference.
     */
    private fun handleLevelSetting(checkedId: Int) {
        when (checkedId) {
            R.id.loggingAll -> {
                storedLogLevel = Level.ALL.ordinal
                TKMApp.setLogLevel(Level.ALL)
            }
            R.id.loggingDebug -> {
                storedLogLevel = Level.DEBUG.ordinal
                TKMApp.setLogLevel(Level.DEBUG)
            }
            R.id.loggingError -> {
                storedLogLevel = Level.ERROR.ordinal
                TKMApp.setLogLevel(Level.ERROR)
            }
            R.id.loggingInfo -> {
                storedLogLevel = Level.INFO.ordinal
                TKMApp.setLogLevel(Level.INFO)
            }
            R.id.loggingOff -> {
                storedLogLevel = Level.NONE.ordinal
                TKMApp.setLogLevel(Level.NONE)
            }
            R.id.loggingWarn -> {
                storedLogLevel = Level.WARN.ordinal
                TKMApp.setLogLevel(Level.WARN)
            }
            else -> {
                storedLogLevel = Level.ERROR.ordinal
                TKMApp.setLogLevel(Level.ERROR)
            }
        }
    }

    /**
     * Inverse of handleLevelSetting; an ordinal with no matching case selects the ERROR button.
     */
    private fun setLogLevelUi() {
        val loggingGroup = findViewById<RadioGroup>(de.cytevex.tkm.R.id.loggingGroup)
        // The stored value is a Level ordinal, as handleLevelSetting stores it.
        when (storedLogLevel) {
            Level.ALL.ordinal -> loggingGroup.check(R.id.loggingAll)
            Level.DEBUG.ordinal -> loggingGroup.check(R.id.loggingDebug)
            Level.INFO.ordinal -> loggingGroup.check(R.id.loggingInfo)
            Level.WARN.ordinal -> loggingGroup.check(R.id.loggingWarn)
            Level.ERROR.ordinal -> loggingGroup.check(R.id.loggingError)
            Level.NONE.ordinal -> loggingGroup.check(R.id.loggingOff)
            else -> loggingGroup.check(R.id.loggingError)
        }
    }

    /**
     * Resets the info list to one app version line, e.g. versionName 1.2 and code 12 give "App
     * version: 1.2 (12)", or "Unknown" if the package lookup fails. It then requests the server
     * version asynchronously.
     */
    private fun fillInfoList() {
        appServerInfo.clear()
        var versionString: String
        try {
            val context = applicationContext
            val pm = context.packageManager
            val packageInfo: PackageInfo = pm.getPackageInfo(context.packageName, 0)
            val version = packageInfo.versionName
            versionString = "App version: $version (${packageInfo.versionCode})"
        } catch (e: PackageManager.NameNotFoundException) {
            log.doLogFormatted(Level.ERROR, "Cannot get application package information.", null)
            versionString = "Unknown"
        }
        appServerInfo.add(versionString)
        // Clears any earlier name so the observer ignores it until the new reply arrives.
        serverName.value = null

        InHomeDataManager.instance.loadServerVersion(object : IServiceCallback<Version> {
            override fun onSuccess(responseObject: ResponseObject<Version>) {
                val version = responseObject.resultObject
                // A null result leaves serverName null, so the send button stays disabled.
                if (version == null) {
                    log.doLogFormatted(Level.WARN, "Server version information is null", null)
                    return
                }
                // Must precede the serverName assignment, because setting a LiveData value on the
                // main thread notifies active observers at once and the observer reads
                // serverVersion.
                serverVersion = version.serverVersion ?: ""
                serverName.value = version.serverName
            }

            override fun onError(responseObject: ResponseObject<Version>): Boolean {
                return true
            }
        })
    }

    private fun setupObservers() {
        // For each non-null name, appends server version, server name and four device lines after
        // the app version line, then enables the send button.
        serverName.observe(
            this,
            Observer<String?> { name ->
                name?.let {
                    appServerInfo.add(getString(R.string.systeminfo_desc_server_version) + ": " + serverVersion)
                    appServerInfo.add(getString(R.string.systeminfo_desc_server_name) + ": $name")
                    //add android specific information
                    appServerInfo.add("AndroidVersion: ${Build.VERSION.RELEASE}")
                    appServerInfo.add("Manufacturer: ${Build.MANUFACTURER}")
                    appServerInfo.add("Brand: ${Build.BRAND}")
                    appServerInfo.add("Model: ${Build.MODEL}")
                    findViewById<Button>(de.cytevex.tkm.R.id.sendLog).isEnabled = true
                }
            })
    }

    private fun refreshLogData() {
        // Takes a fresh mutable copy from the file logger, dropping lines the fragment prepended
        // earlier.
        logData = TKMApp.fileLogger.getLogMessagesForDisplay().toMutableList()
    }

    /**
     * Shows the info lines, a build line and the log messages in a plain list, reading its host's
     * private state through parent.
     */
    class LogListFragment : ListFragment() {
        /**
         * Lazy so activity is read only after attachment; the cast fails under any other host.
         */
        private val parent by lazy { activity as ShowLogListActivity }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A fragment restored with a recreated activity finds no log data read yet.
            parent.refreshLogData()

            //add commit hash with timestamp
            parent.logData.add(0, "Commit: 2ba864b, built: 2021-03-24T10:20:55Z\n")
            // Inserted at index 0 after the build line, giving the order: info lines, build line,
            // then log messages.
            parent.logData.addAll(0, parent.appServerInfo)
            // The adapter wraps logData itself rather than a copy made here.
            listAdapter = ArrayAdapter(parent, android.R.layout.simple_list_item_1, parent.logData)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Done here because listView exists only once the fragment's view is created.
            listView.background = resources.getDrawable(R.color.app_background_color, null)
        }
    }

}
