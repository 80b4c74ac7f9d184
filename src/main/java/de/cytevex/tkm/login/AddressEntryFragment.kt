/*
 * Shows a dialog asking for a hostname and hands the result back to the hosting BoxFinderActivity
 * through setEnteredAddress: OK passes the field's text, and cancel passes an empty string.
 */
package de.cytevex.tkm.login

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import de.cytevex.tkm.R

/**
 * Simple dialog inside of [BoxFinderActivity], requesting a hostname.
 *
 */
class AddressEntryFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Use the static Builder class to construct the AlertDialog!
        return AlertDialog.Builder(parent).apply {
            val layoutInflater = parent.layoutInflater
            // Inflated without a root because the AlertDialog supplies the container once setView
            // is called.
            val view = layoutInflater.inflate(R.layout.fragment_address_entry, null, false)
            view.findViewById<TextInputEditText>(R.id.addressText).requestFocus()
            setView(view)
            // Add action buttons
            setPositiveButton(android.R.string.ok) { _, _ ->
                parent.setEnteredAddress(view.findViewById<TextInputEditText>(R.id.addressText).text.toString())
            }.setNegativeButton(R.string.cancel) { _, _ ->
                parent.setEnteredAddress("")
            }
        }.create()
    }

    /**
     * Only sets the soft input mode so the keyboard opens with the focused address field.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Show soft keyboard automatically
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return view
    }

    /**
     * Lazy, so the cast runs on first use in onCreateDialog, when the fragment is attached; a host
     * other than BoxFinderActivity throws ClassCastException.
     */
    private val parent: BoxFinderActivity by lazy {
        activity as BoxFinderActivity
    }

    companion object {

        /**
         * Creates a new instance
         */
        fun newInstance(): AddressEntryFragment {
            return AddressEntryFragment()
        }
    }
}
