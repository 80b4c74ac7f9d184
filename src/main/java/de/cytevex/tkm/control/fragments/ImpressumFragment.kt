/*
 * Shows an HTML page read from an app asset in a WebView, while hiding the navigation drawer and
 * setting the action bar title through the activity-wide ControlViewModel. onCreateView reads the
 * asset named by a string resource into htmlContent, and onViewCreated, which the framework calls
 * after it, loads that text into the WebView. onResume and onPause switch the shared drawer flag
 * and title, so they hold only while this screen is in front.
 */
package de.cytevex.tkm.control.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import de.cytevex.tkm.R
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.util.TKMConstants
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class ImpressumFragment : Fragment() {

        companion object {
                fun newInstance(): ImpressumFragment {
                        return ImpressumFragment()
                }
        }

        private lateinit var viewModel: ControlViewModel

        override fun onAttach(context: Context) {
                super.onAttach(context)
                // The ViewModel comes from the host activity, so other screens see the same
                // canUseDrawer and actionBarTitle. A host that is not a FragmentActivity makes
                // this cast throw.
                viewModel = ViewModelProviders.of(context as FragmentActivity).get(ControlViewModel::class.java)
        }

        private var htmlContent : String? = null

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                // htmlContent is null only if onCreateView has not run. After a read error it
                // holds whatever lines were read, possibly an empty string, and that is still
                // loaded.
                htmlContent?.let {
                        with(requireView().findViewById<WebView>(R.id.webView)) {
                                loadDataWithBaseURL("fake://fake.de", it, "text/html",
                                        TKMConstants.ENCODING_UTF8, null)
                        }
                }
        }

        override fun onCreateView(inflater: LayoutInflater,
                                  container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {

                val builder = StringBuilder()
                val mainView = inflater.inflate(R.layout.fragment_impressum, container, false)

                try {
                        // readLine strips line terminators, so each line gets its line break back.
                        val br = BufferedReader(InputStreamReader(resources.assets.open(getString(R.string.impressum_file_name)), TKMConstants.ENCODING_UTF8))

                        // htmlContent doubles as the line buffer here. The loop ends when readLine
                        // returns null at the end of the stream.
                        htmlContent = br.readLine()
                        while (null != htmlContent) {
                                builder.append(htmlContent).append('\n')
                                htmlContent = br.readLine()
                        }
                        br.close()
                } catch (e: IOException) {
                        e.printStackTrace()
                }

                htmlContent = builder.toString()

                return mainView
        }

        override fun onResume() {
                super.onResume()
                viewModel.canUseDrawer.value = false
                viewModel.actionBarTitle.value = getString(R.string.impressum)
        }

        override fun onPause() {
                super.onPause()
                viewModel.canUseDrawer.value = true
                viewModel.actionBarTitle.value = null
        }
}
