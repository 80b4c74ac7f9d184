/*
 * Finds gateway devices on the local network, lists them, and returns either the chosen device's
 * host or a typed-in address that passed a ping check to the calling activity. On every resume,
 * startFinderJob runs a main-thread loop that repeatedly starts a GatewayFinder, lets it report
 * for REFRESH_TIMER, then clears the list and starts again; onPause cancels that loop. Each finder
 * reports through onReceived and handleNewNetworkDevice into the updateDeviceList LiveData, whose
 * observer alone changes devices and refreshes the RecyclerView. A typed address goes through
 * setEnteredAddress and checkAddressWithPing, and its outcome reaches addressOk, whose observer
 * either returns the address or shows an error dialog.
 */
package de.cytevex.tkm.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.NetworkDevice
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.util.ConnectionChangeReceiver
import de.cytevex.tkm.util.ErrorManager
import de.cytevex.tkm.util.IErrorManager
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.ModalDialogManager
import de.cytevex.tkm.util.TKMConstants
import de.cytevex.tkm.webservice.InHomeDataManager
import de.cytevex.tkm.webservice.InHomeNetManager

import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logging.Level

class BoxFinderActivity : AppCompatActivity(), GatewayFinder.IGatewayFinderListener, IErrorManager {
    private val log = TKMApp.logger.getLoggerKt(this.javaClass)

    /**
     * The running search loop; startFinderJob replaces it, and the loop clears it on cancellation
     * only while it still holds that same job.
     */
    private var finderJob: Job? = null
    /**
     * Only the newest finder started by the loop, so stopFinderJob can stop its search.
     */
    private var gatewayFinder: GatewayFinder? = null

    /**
     * Backs the adapter and is changed only by the updateDeviceList observer; hosts are kept
     * unique, ignoring case.
     */
    private val devices = ArrayList<NetworkDevice>()
    /**
     * Set on every resume, so the failure dialog shows again each time the activity resumes while
     * offline; the menu icon reads ConnectionChangeReceiver.connected itself, not this field.
     */
    private var showNetworkNotAvailable = false
        set(value) = run {
            field = value
            invalidateOptionsMenu()
            if (value) {
                ModalDialogManager.handleMessage(
                    this,
                    getString(R.string.gateway_finder_failure_title),
                    getString(R.string.gateway_finder_failure),
                    positiveAction = ModalDialogManager.defaultPositiveActionText,
                    positiveListener = DialogInterface.OnClickListener { _, _ -> },
                    negativeListener = ModalDialogManager.defaultNegativeListener,
                )
            }
        }

    /**
     * Set by setEnteredAddress before the ping starts, and read only when addressOk turns true,
     * which only happens after that assignment.
     */
    private lateinit var sendAddressIfOk: String

    val addressOk = MutableLiveData<Boolean>()

    /**
     * A null value means clear the list; a device means append it.
     */
    private val updateDeviceList = MutableLiveData<NetworkDevice?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxfinder)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(true)
        }
        supportActionBar?.setTitle(R.string.gateway_search)
        findViewById<Button>(R.id.cancelButton).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.manualEntry).setOnClickListener {
            AddressEntryFragment.newInstance()
                .show(supportFragmentManager, "ManualAddressEntry")
        }
        // Starts at -1, the same value URL.port gives when no port is written; setEnteredAddress
        // overwrites it for each parsed address.
        InHomeNetManager.useRpcPort = -1
        findViewById<RecyclerView>(R.id.deviceList).apply {
            layoutManager = LinearLayoutManager(this@BoxFinderActivity.applicationContext)
            adapter = DeviceDataAdapter()
        }
        // True finishes the activity with the entered address; false only shows a dialog, so the
        // user can try another address.
        addressOk.observe(this, Observer {
            if (it == true) {
                sendResult(sendAddressIfOk)
            } else {
                ModalDialogManager.handleMessage(
                    this,
                    getString(R.string.error_not_reachable),
                    getString(R.string.error_not_reachable_text),
                    positiveAction = ModalDialogManager.defaultPositiveActionText,
                    positiveListener = DialogInterface.OnClickListener { _, _ -> },
                    negativeListener = ModalDialogManager.defaultNegativeListener,
                )
            }
        })
        updateDeviceList.observe(this, Observer {
            if (it == null) {
                devices.clear()
            } else {
                devices.add(it)
            }
            // invalidateOptionsMenu makes onPrepareOptionsMenu re-check the connection for the
            // error icon.
            findViewById<RecyclerView>(R.id.deviceList).adapter?.notifyDataSetChanged()
            invalidateOptionsMenu()
        })
    }

    override fun onResume() {
        super.onResume()
        // Assigning through the setter also redraws the menu and may show the dialog.
        showNetworkNotAvailable = !ConnectionChangeReceiver.connected
        startFinderJob()

    }

    override fun onPause() {
        super.onPause()
        // The search stops whenever the activity leaves the foreground, and onResume starts a
        // fresh loop with a cleared list.
        stopFinderJob()
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MenuInflater(this).inflate(R.menu.network_error_menu, menu)
        menu.findItem(R.id.network_error).isVisible = !ConnectionChangeReceiver.connected
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.network_error).isVisible = !ConnectionChangeReceiver.connected
        return true
    }

    internal fun setEnteredAddress(address: String) {
        if (address.isEmpty()) return
        sendAddressIfOk = address

        // Force it to be an URL
        var pingUrl = "http://$address"

        // Support for non standard ports
        try {
            val parsedUrl = URL(pingUrl)

            InHomeNetManager.useRpcPort = parsedUrl.port
            if (parsedUrl.port == -1) {
                pingUrl += ":${InHomeNetManager.RPC_PORT}"
            }
        } catch (e: MalformedURLException) {
            log.doLogFormatted(Level.ERROR, "Cannot parse URL for address: $address", null)
            return
        }

        // Both the coroutine and its async child run on the main thread, so the handler is
        // registered there and addressOk.value is set on the main thread, as LiveData requires.
        GlobalScope.launch(Dispatchers.Main) {
            val ok = async { checkAddressWithPing(pingUrl) }
            addressOk.value = ok.await()
        }
    }

    /**
     * Turns the callback-based ping into a suspend call; whichever callback fires unregisters this
     * activity as error handler before resuming with the result.
     */
    private suspend fun checkAddressWithPing(pingUrl: String): Boolean =
        suspendCoroutine { cont ->
            ErrorManager.instance.registerHandler(this, true)
            InHomeDataManager.instance.pingRpc(pingUrl, 5.0, object : IServiceCallback<String> {
                override fun onSuccess(obj: ResponseObject<String>) {
                    ErrorManager.instance.unregisterHandler(this@BoxFinderActivity)
                    cont.resume(true)
                }

                override fun onError(obj: ResponseObject<String>): Boolean {
                    ErrorManager.instance.unregisterHandler(this@BoxFinderActivity)
                    cont.resume(false)
                    return true
                }
            })
        }

    /**
     * When ErrorManager reports the failure here instead of through onError, addressOk is set to
     * false directly.
     */
    override fun handleError(e: Exception): Boolean {
        ErrorManager.instance.unregisterHandler(this)
        log.doLogFormatted(Level.ERROR, "Network error while testing address with rpcPing: ${e.message}", null)
        addressOk.value = false
        return true
    }

    private fun sendResult(result: String?) {
        val data = Intent()
        data.putExtra(TKMConstants.INTENT_KEY_IP_ADDRESS, result)

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * position comes from the row binding; sendResult already finishes the activity.
     */
    internal fun networkDeviceSelected(position: Int) {
        stopFinderJob()
        sendResult(devices[position].host)
        finish()
    }

    /**
     * Stopping first keeps at most one loop running. The first finder reports for REFRESH_TIMER;
     * every later round clears the list, shows the progress bar for 1000 ms, then starts a new
     * finder for another REFRESH_TIMER.
     */
    private fun startFinderJob() {
        stopFinderJob()
        finderJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                gatewayFinder = GatewayFinder(this@BoxFinderActivity).also { it.start() }
                delay(GatewayFinder.REFRESH_TIMER.toLong())
                while (true) {
                    updateDeviceList.value = null
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                    delay(1000)
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    gatewayFinder = GatewayFinder(this@BoxFinderActivity).also { it.start() }
                    delay(GatewayFinder.REFRESH_TIMER.toLong())
                }
            } catch (e: CancellationException) {
                // A newer job may already stand in finderJob; only this one's own entry is cleared.
                if (finderJob == coroutineContext[Job]) finderJob = null
            }
        }
    }

    /**
     * Cancelling interrupts the loop at its next delay; only the newest finder is told to stop
     * searching.
     */
    private fun stopFinderJob() {
        finderJob?.cancel()
        gatewayFinder?.forceStopSearching()
    }

    override fun onReceived(state: Int, device: NetworkDevice?) {
        // Only SUCCESS with a non-null device is shown; every other callback is dropped.
        // The list is checked and changed on the main thread only, one device after the other.
        if (state == GatewayFinder.SUCCESS && device != null) {
            runOnUiThread { handleNewNetworkDevice(device) }
        }
    }

    /**
     * Comparing hosts without case treats "Box.local" and "box.local" as the same device, so it is
     * not listed twice.
     */
    private fun handleNewNetworkDevice(newDevice: NetworkDevice) {
        var add = true
        for (device in devices) {
            if (device.host.equals(newDevice.host, true)) {
                add = false
            }
        }

        if (add) {
            // The observer adds it and refreshes the list.
            updateDeviceList.value = newDevice
        }
    }

    inner class DeviceDataAdapter : RecyclerView.Adapter<DeviceDataAdapter.DeviceInfoHolder>() {
        inner class DeviceInfoHolder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Nullable because findViewById returns null when the item layout lacks that id.
             */
            val name: TextView? = itemView.findViewById(R.id.name)
            val ipAddress: TextView? = itemView.findViewById(R.id.ipAddress)
            val macAddress: TextView? = itemView.findViewById(R.id.macAddress)
        }

        override fun getItemCount(): Int  = devices.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceInfoHolder {
            val listItem =
                LayoutInflater.from(parent.context).inflate(R.layout.finder_list_item, parent, false)
            return DeviceInfoHolder(listItem)
        }

        /**
         * Each of the three views returns this row's device when clicked. A null MAC address is
         * shown as "MAC: null"; "aa:bb" shows as "MAC: AA:BB".
         */
        override fun onBindViewHolder(holder: DeviceInfoHolder, position: Int) {
            holder.name?.text = devices[position].type
            holder.name?.setOnClickListener { networkDeviceSelected(position) }
            holder.ipAddress?.text = "IP: ${devices[position].host}"
            holder.macAddress?.text = "MAC: ${devices[position].macAddress?.uppercase()}"
            holder.ipAddress?.setOnClickListener { networkDeviceSelected(position) }
            holder.macAddress?.setOnClickListener { networkDeviceSelected(position) }
        }

    }
}
