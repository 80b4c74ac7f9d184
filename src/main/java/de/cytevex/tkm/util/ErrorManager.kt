/*
 * Routes exceptions from the companion onError calls to the handlers registered on one lazy
 * instance. If no handler claims the error and the caller did not mark it handled, the stack trace
 * is printed and the error is reported to App Center Crashes, except for Volley errors.
 */
package de.cytevex.tkm.util

import com.android.volley.VolleyError
import com.microsoft.appcenter.crashes.Crashes

import de.cytevex.tkm.TKMApp

import java.util.concurrent.CopyOnWriteArrayList

import logging.Level

class ErrorManager {
    companion object {
        fun onError(e: Exception) {
            instance.dispatchError(e)
        }

        fun onError(e: Exception, errorHandled: Boolean) {
            instance.dispatchError(e, errorHandled)
        }

        val instance: ErrorManager by lazy { ErrorManager() }
    }

    private val log = TKMApp.logger.getLoggerKt(this.javaClass)
    /**
     * Copy-on-write iteration works on a snapshot, so handlers may register or unregister while an
     * error is being dispatched.
     */
    private val errorListeners: CopyOnWriteArrayList<IErrorManager> = CopyOnWriteArrayList()

    /**
     * A handler that is already registered is ignored. With append false, all others are cleared
     * first, so the new handler becomes the only one.
     */
    fun registerHandler(handler: IErrorManager, append: Boolean) {
        if (!errorListeners.contains(handler)) {
            if (!append) {
                errorListeners.clear()
            }
            errorListeners.add(handler)
        }
    }

    fun unregisterHandler(handler: IErrorManager) {
        errorListeners.remove(handler)
    }

    /**
     * Every handler is called, even after one returns true. Once handled is true it stays true.
     * Example: handlers returning false, true, false leave handled true.
     */
    private fun dispatchError(e: Exception, errorHandled: Boolean) {
        var handled = errorHandled
        log.doLogFormatted(Level.DEBUG, "onError: ${e.message}", null)
        errorListeners.forEach {
            when {
                it.handleError(e) -> {
                    handled = true
                }
                handled -> {
                    // Do nothing, it was already handled
                }
                else -> {
                    handled = false
                }
            }
        }
        if (!handled) {
            e.printStackTrace()
            if (e !is VolleyError) {
                Crashes.trackError(e)
            }
        }
    }

    private fun dispatchError(e: Exception) {
        dispatchError(e, false)
    }
}
