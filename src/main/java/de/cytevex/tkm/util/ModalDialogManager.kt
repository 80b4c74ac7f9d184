/*
 * Shows modal alert dialogs on the main thread, or skips them based on a stored user preference.
 * Each public handleMessage first checks that a positive listener exists. When dialogs are turned
 * off and not forced, it calls that listener directly with a null dialog and index 0. Otherwise it
 * posts a task to the main looper that builds and shows the dialog through one of the showDialog
 * overloads. Dialogs can't be closed by tapping outside, and the resource-id variant can start a
 * background timer that dismisses the dialog after a timeout.
 */
package de.cytevex.tkm.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import de.cytevex.tkm.R

object ModalDialogManager {
    private const val defaultNegativeActionText = android.R.string.cancel
    /**
     * Default auto-dismiss delay in milliseconds; 300000 ms is five minutes.
     */
    private var AUTODISMISS_AFTER_MILLISECONDS = 300000

    /**
     * No-op listeners. The resource-id showDialog compares negativeListener to
     * defaultNegativeListener by reference and leaves out the negative button when they match, so
     * passing this exact object means no cancel button. Reassigning the var changes which object
     * counts as the default.
     */
    var defaultNegativeListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> }
    var defaultPositiveListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ -> }
    var defaultPositiveActionText = android.R.string.ok
    /**
     * A non-empty title is passed on and an empty one becomes null, so the dialog shows no title.
     * The dialog is never forced and never auto-dismissed from here, so the timeout passed along
     * has no effect.
     */
    fun handleMessage(context: Context, title: String, message: String, positiveAction: Int, positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener): Unit {
        if (title.isNotEmpty()) {
            handleMessage(context, title, message, positiveAction, positiveListener, negativeListener, false, false, AUTODISMISS_AFTER_MILLISECONDS)
        } else {
            handleMessage(context, null, message, positiveAction, positiveListener, negativeListener, false, false, AUTODISMISS_AFTER_MILLISECONDS)
        }
    }

    fun handleMessage(context: Context, title: String?, message: String, positiveAction: Int, positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener, forceDialog: Boolean, autodismiss: Boolean): Unit {
        handleMessage(context, title, message, positiveAction, positiveListener, negativeListener, forceDialog, autodismiss, AUTODISMISS_AFTER_MILLISECONDS)
    }


    /**
     * When the preference disables dialogs and forceDialog is false, the positive listener runs
     * synchronously on the caller's thread as if the user had confirmed. Otherwise showing is
     * deferred to the main thread. With an Application context nothing is shown and neither
     * listener is ever called.
     */
    private fun handleMessage(context: Context, title: String?, message: String, positiveAction: Int, positiveListener: DialogInterface.OnClickListener?, negativeListener: DialogInterface.OnClickListener?, forceDialog: Boolean, autodismiss: Boolean, displayTimeout: Int) {
        if (positiveListener == null) {
            throw IllegalStateException()
        }
        if (!forceDialog && !shouldShowDialog(context)) {
            positiveListener.onClick(null, 0)
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                if (context is Application) {
                    //wrong context, can't show dialog
                    return@Runnable
                }
                showDialog(context, title, message, positiveAction, positiveListener, negativeListener, autodismiss, displayTimeout)

            })

        }
    }

    private fun shouldShowDialog(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val userPrefs = context.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
        return userPrefs.getBoolean(TKMConstants.kPrefModalDialogs, true)
    }


    /**
     * Returns without showing anything if the context is null or is an Activity that is finishing.
     * The negative button always uses the system cancel label and appears only when
     * negativeListener is not the default object.
     */
    internal fun showDialog(context: Context?, title: String?, message: String, positiveActionText: Int, positiveListener: DialogInterface.OnClickListener?, negativeListener: DialogInterface.OnClickListener?, autodismiss: Boolean, displayTimeout: Int) {
        if (context == null || context is Activity && context.isFinishing) {
            return
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(context, de.cytevex.tkm.R.style.ModalDialog)
        if (title != null) {
            builder.setTitle(title)
        }
        builder.setMessage(message)
        builder.setPositiveButton(positiveActionText, positiveListener)
        if (negativeListener != defaultNegativeListener) {
            builder.setNegativeButton(android.R.string.cancel, negativeListener)
        }


        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The timer starts only after show(), so the dialog stays up for at most displayTimeout ms
        // from this point.
        if (autodismiss) {
            handleAutoDismiss(displayTimeout, dialog)
        }
    }


    /**
     * String-label variant. Unlike the first overload, the title is passed as given, even when
     * empty. Null labels become the default OK and cancel strings, which are resolved inside the
     * posted task on the main thread.
     */
    fun handleMessage(context: Context, title: String, message: String, positiveActionText: String?, positiveListener: DialogInterface.OnClickListener?, negativeActionText: String?, negativeListener: DialogInterface.OnClickListener?, forceDialog: Boolean) {
        if (positiveListener == null) {
            throw IllegalStateException()
        }
        if (!forceDialog && !shouldShowDialog(context)) {
            positiveListener.onClick(null, 0)

        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                if (context is Application) {
                    //wrong context, can't show dialog
                    return@Runnable
                }
                var posClickText = positiveActionText
                var negativeClickText = negativeActionText
                if (posClickText == null) {
                    posClickText = context.getString(defaultPositiveActionText)
                }
                if (negativeClickText == null) {
                    negativeClickText = context.getString(defaultNegativeActionText)
                }
                showDialog(context, title, message, posClickText, positiveListener, negativeClickText, negativeListener)
            })
        }
    }

    /**
     * Both buttons are always added. Null listeners fall back to the default no-op listeners, so
     * tapping either button only closes the dialog.
     */
    internal fun showDialog(context: Context?, title: String?, message: String?, positiveActionText: String?, positiveListener: DialogInterface.OnClickListener?, negativeActionText: String?, negativeListener: DialogInterface.OnClickListener?) {
        if (context == null || context is Activity && context.isFinishing) {
            return
        }

        val builder = AlertDialog.Builder(context, R.style.ModalDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveActionText, positiveListener ?: defaultPositiveListener)
                .setNegativeButton(negativeActionText, negativeListener
                        ?: defaultNegativeListener)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Sleeps on a separate thread for displayTimeout ms. An interrupt ends the wait early but
     * still goes on to the dismiss check. The isShowing check skips dialogs the user has already
     * closed.
     */
    private fun handleAutoDismiss(displayTimeout: Int, dialog: AlertDialog) {
        val dismissThread: Thread = object : Thread() {
            override fun run() {
                super.run()
                try {
                    sleep(displayTimeout.toLong())
                } catch (ex: InterruptedException) {
                }
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
        dismissThread.start()
    }
}
