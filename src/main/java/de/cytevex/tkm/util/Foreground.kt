/*
 * Decides whether the app is in the foreground by watching activity lifecycle callbacks on one
 * instance registered with the Application. A start or resume marks the app as foreground at once.
 * A pause schedules a check after CHECK_DELAY ms, and a stop checks immediately. Background is
 * reported only if the ceased activity is still the current one. Listeners are held weakly and
 * notified through Callback objects; init or get(application) must run before get().
 */
package de.cytevex.tkm.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import de.cytevex.tkm.TKMApp

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

import logging.Level

class Foreground : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    interface Binding {
        fun unbind()
    }

    private var isForeground = false
    private var currentActivity: WeakReference<Activity>? = null
    private val listeners = Listeners()
    /**
     * Handler() binds to the looper of the thread that creates the instance, so the first init or
     * get must run on a looper thread.
     */
    private val handler = Handler()
    /**
     * Holds only the latest scheduled pause check, which start, resume and stop cancel.
     */
    private var check: Runnable? = null

    fun isBackground(): Boolean {
        return !isForeground
    }

    fun addListener(listener: Listener): Binding {
        return listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = WeakReference(activity)
        // Cancels a pending pause check. Example: A pauses, then B starts within 2000 ms, so no
        // background event is sent.
        check?.let { handler.removeCallbacks(it) }
        // Activities recreated for a configuration change, such as rotation, do not flip the
        // state.
        if (!isForeground && !activity.isChangingConfigurations) {
            isForeground = true
            listeners.each(becameForeground)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop decides at once, so the delayed check from the pause is no longer needed.
        check?.let { handler.removeCallbacks(it) }
        onActivityCeased(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        check?.let { handler.removeCallbacks(it) }
        if (!isForeground && !activity.isChangingConfigurations) {
            isForeground = true
            listeners.each(becameForeground)
        }
    }

    /**
     * The delay gives the next activity time to start or resume and cancel the check before
     * background is reported.
     */
    override fun onActivityPaused(activity: Activity) {
        if (!activity.isChangingConfigurations) {
            // A weak reference keeps the pending runnable from holding the activity alive.
            val ref = WeakReference(activity)
            val runnable = Runnable {
                onActivityCeased(ref.get())
            }
            check = runnable
            handler.postDelayed(runnable, CHECK_DELAY)
        }
    }

    private fun onActivityCeased(activity: Activity?) {
        // currentActivity!! requires that some activity was started or resumed earlier. A cleared
        // reference (null) never reports background.
        if (isForeground && activity === currentActivity!!.get() && activity != null && !activity.isChangingConfigurations) {
            isForeground = false
            listeners.each(becameBackground)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    private interface Callback {
        fun invoke(listener: Listener)
    }

    private class Listeners {
        private val listeners = CopyOnWriteArrayList<WeakReference<Listener>>()
        /**
         * The listener is stored only weakly, so the caller must keep a strong reference to it.
         * unbind removes exactly this entry.
         */
        fun add(listener: Listener): Binding {
            val wr = WeakReference(listener)
            listeners.add(wr)
            return object : Binding {
                override fun unbind() {
                    listeners.remove(wr)
                }
            }
        }

        fun each(callback: Callback) {
            // The purge list is created only when a cleared reference is found.
            var purge: MutableList<WeakReference<Listener>>? = null
            listeners.forEach {
                try {
                    val listener = it.get()
                    if (listener != null) {
                        callback.invoke(listener)
                    } else {
                        if (purge == null) {
                            purge = ArrayList()
                        }
                        purge?.add(it)
                    }
                } catch (e: Exception) {
                    log.doLogFormatted(Level.ERROR, "Listener threw exception: ${e.message}", null)
                }
            }

            if (purge != null) {
                // Dead references are removed after the loop rather than during it.
                listeners.removeAll(purge!!)
            }
        }
    }

    companion object {
        private const val CHECK_DELAY: Long = 2000
        val log = TKMApp.logger.getLoggerKt(Foreground::class.java)
        /**
         * Set inside the lazy initializer, so it becomes true once the instance exists.
         */
        internal var initialized = false

        private val becameForeground = object : Callback {
            override fun invoke(listener: Listener) {
                listener.onBecameForeground()
            }
        }

        private val becameBackground = object : Callback {
            override fun invoke(listener: Listener) {
                listener.onBecameBackground()
            }
        }
        private val instance: Foreground by lazy {
            initialized = true
            Foreground()
        }

        fun init(application: Application): Foreground {
            application.registerActivityLifecycleCallbacks(instance)
            return instance
        }

        /**
         * The first call registers the lifecycle callbacks; later calls only return the instance.
         */
        fun get(application: Application): Foreground {
            if (!initialized) {
                init(application)
            }
            return instance
        }

        /**
         * Throws until the instance has been created through init or get(application).
         */
        fun get(): Foreground {
            if (!initialized) {
                throw IllegalArgumentException("Foreground detector not properly initialized.")
            }
            return instance
        }

        /**
         * Compares the main looper's thread with the calling thread.
         */
        val isMainThread: Boolean
            get() = Looper.getMainLooper().thread === Thread.currentThread()
   }
}
