/*
 * On each connectivity broadcast, reads the active network, stores whether it is connected in the
 * shared companion flag, and passes that result to the registered listener, if one is set.
 */
package de.cytevex.tkm.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import de.cytevex.tkm.TKMApp

import logging.Level

class ConnectionChangeReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        log.doLogFormatted(Level.DEBUG, "Connection change - active network info: $activeNetwork", null)

        // A null active network counts as disconnected.
        connected = activeNetwork != null && activeNetwork.isConnected
        listener?.connectionChanged(connected)
    }

    interface IConnectionListener {
        fun connectionChanged(connected: Boolean)
    }

    companion object {
        /**
         * Holds a single listener; assigning a new one replaces the previous one.
         */
        var listener: IConnectionListener? = null
        var connected: Boolean = false
    }

    private val log = TKMApp.logger.getLoggerKt(this.javaClass)
}
