/*
 * Shows a list of label and value rows describing the user, the configured server, the app version
 * and, once they arrive, the server version, server name and push token. onCreate fills the shared
 * sysInfo list with the first three rows and asks the server for its version. The success callback
 * stores serverVersion and then posts serverName; the observer registered in onAttach appends the
 * server rows, starts a push token request and refreshes the adapter, which reads sysInfo
 * directly. Tapping the server row repeatedly toggles log management, and onResume and onPause
 * lock the drawer and set the title while the screen is visible.
 */
package de.cytevex.tkm.control.fragments

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.model.Version
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.webservice.InHomeDataManager

import logging.Level
import logging.LoggerImplementationKt

class SysinfoFragment : Fragment() {

    private lateinit var viewModel: ControlViewModel
    private val log: LoggerImplementationKt = TKMApp.logger.getLoggerKt(this::class.java)
    /**
     * Written by the version callback just before serverName is posted, so the observer can read
     * it while handling that name.
     */
    private var serverVersion: String = ""
    private val serverName: MutableLiveData<String> = MutableLiveData<String>()

    /**
     * Row order matters: the adapter treats index 1, the server row, as the log management
     * trigger.
     */
    internal val sysInfo: ArrayList<SysInfo> = ArrayList(20)

    companion object {
        fun newInstance() = SysinfoFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast requires a FragmentActivity host, and the view model is shared at activity
        // scope with the rest of the control screens.
        viewModel = ViewModelProviders.of(context as FragmentActivity).get(ControlViewModel::class.java)
        setupObservers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prevents duplicate rows when onCreate runs again on a reused instance.
        sysInfo.clear()

        val username = InHomeDataManager.instance.username
        // Shows the literal "NULL" when no server URL is configured.
        val server = InHomeDataManager.instance.getConfiguration().localConfiguration.serverUrl ?: "NULL"

        sysInfo.add(SysInfo(getString(R.string.systeminfo_desc_user), username ?: "Unknown"))
        sysInfo.add(SysInfo(getString(R.string.systeminfo_desc_server), server))

        var appVersion: String
        try {
            val pInfo = TKMApp.appContext.packageManager.getPackageInfo(TKMApp.appContext.packageName, 0)
            // For example, versionName "1.2" and versionCode 15 give "1.2 (15)".
            appVersion = String.format("%s (%d)", pInfo.versionName, pInfo.versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            log.doLogFormatted(Level.ERROR, "Cannot get application package information.", null)
            appVersion = "Unknown"
        }

        sysInfo.add(SysInfo(getString(R.string.systeminfo_desc_version), appVersion))

        // Remove name info from a previous run.
        serverName.value = null
        InHomeDataManager.instance.loadServerVersion(object : IServiceCallback<Version> {
            override fun onError(response: ResponseObject<Version>): Boolean {
                return true
            }

            override fun onSuccess(response: ResponseObject<Version>) {
                val version = response.resultObject
                // Leaving serverName null means the observer adds no server rows.
                if (version == null) {
                    log.doLogFormatted(Level.WARN, "Server version information is null", null)
                    return
                }

                // Order matters here: serverVersion must be set before serverName.value triggers
                // the observer that reads it.
                serverVersion = version.serverVersion ?: "";
                serverName.value = version.serverName;
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sysinfo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter is given no data; it reads the fragment's sysInfo list.
        val infoList = requireView().findViewById<RecyclerView>(R.id.infoList)
        infoList.layoutManager = LinearLayoutManager(context)
        val adapter = InfoAdapter()
        infoList.adapter = adapter
    }

    override fun onResume() {
        super.onResume()

        // The drawer stays disabled only while this screen is resumed; onPause re-enables it and
        // clears the title.
        viewModel.canUseDrawer.value = false
        viewModel.actionBarTitle.value = getString(R.string.systeminfo_title)
    }

    override fun onPause() {
        super.onPause()

        viewModel.canUseDrawer.value = true
        viewModel.actionBarTitle.value = null
    }

    private fun setupObservers() {
        // The fragment is the lifecycle owner, so changes reach the observer only while it is
        // started, and the null reset from onCreate is skipped.
        serverName.observe(this, object : Observer<String?> {
            override fun onChanged(it: String?) {
                if (it != null) {
                    sysInfo.add(SysInfo(getString(R.string.systeminfo_desc_server_version), serverVersion));
                    sysInfo.add(SysInfo(getString(R.string.systeminfo_desc_server_name), it));

                    // The token row is added after both server rows, so the final order is user,
                    // server, app version, server version, server name, push token.
                    val instanceId = FirebaseInstanceId.getInstance()
                    instanceId.instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                        override fun onSuccess(instanceIdResult: InstanceIdResult) {
                            // The user may have left the screen before the token arrived.
                            if (view == null) return
                            val pushToken = instanceIdResult.token;
                            sysInfo.add(SysInfo(getString(R.string.systeminfo_desc_push_token), pushToken));
                            requireView().findViewById<RecyclerView>(R.id.infoList).adapter?.notifyDataSetChanged();
                        }
                    })

                    // Refreshes the two server rows right away, without waiting for the token.
                    requireView().findViewById<RecyclerView>(R.id.infoList).adapter?.notifyDataSetChanged();
                }
            }
        })
    }

    internal data class SysInfo(val name: String, val info: String)

    internal inner class InfoAdapter : RecyclerView.Adapter<InfoAdapter.InfoHolder>() {

        /**
         * Lives in the adapter, so it starts again at 0 whenever onViewCreated builds a new
         * adapter.
         */
        var showLogClickCounter = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoAdapter.InfoHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.info_list_item, parent, false)
            return InfoHolder(view)
        }

        override fun onBindViewHolder(holder: InfoHolder, position: Int) {
            holder.name?.text = sysInfo[position].name
            holder.info?.text = sysInfo[position].info

            // Special handling for showing the log management.
            if (position == 1) {
                // Position 1 is the server row, so only that row's name and value respond to taps.
                this.setLogClickerHandler(holder);

                // From the third tap onward the label shows the count, for example "Server (5)".
                if (showLogClickCounter >= 3) {
                    val newText = sysInfo[position].name + " (" + showLogClickCounter + ")";
                    holder.name?.text = newText;
                }
            }
        }

        override fun getItemCount(): Int {
            return sysInfo.size
        }

        inner class InfoHolder(v: View): RecyclerView.ViewHolder(v) {
            val name: TextView? = v.findViewById(R.id.name)
            val info: TextView? = v.findViewById(R.id.details)
        }

        private fun setLogClickerHandler(holder: InfoHolder) {
            holder.name?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    toggleLogging()
                }
            })
            holder.info?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    toggleLogging()
                }
            })
        }

        fun toggleLogging() {
            // Taps 1 and 2 change nothing visible, taps 3 to 7 show the count, and tap 8 toggles
            // logging and resets the counter so the plain label returns.
            showLogClickCounter++
            if (showLogClickCounter >= 8) {
                TKMApp.toggleLogManagment()
                showLogClickCounter = 0
                // Tells observers of the view model that the navigation menu must be rebuilt after
                // the toggle.
                viewModel.navigationMenuChange.setValue(true)
            }

            // Rebinds every row so the server row's label shows the new count.
            this.notifyDataSetChanged();
        }
    }

}
