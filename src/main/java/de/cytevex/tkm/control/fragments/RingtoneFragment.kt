/*
 * Lists the bundled raw sound files as selectable tones, plays the one the user taps and stores
 * its file name in shared preferences. getRingtones scans R.raw by reflection and keeps the
 * results in two companion lists shared by all instances. onCreate marks the saved or first tone
 * as selected, and RingtoneAdapter renders rows straight from that same list. A tap runs
 * selectAndPlayRingtone, which moves the selection, stores it, rebuilds the notification channel
 * on Android O and later, plays the tone and rebinds the list. onPause stops any playing tone and
 * hands the drawer and title back.
 */
package de.cytevex.tkm.control.fragments

import android.app.NotificationManager
import android.content.Context
import android.content.res.ColorStateList
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.notification.NotificationAssistant
import de.cytevex.tkm.util.TKMConstants
import de.tw.kotlinutils.string

class RingtoneFragment : Fragment() {

        companion object {
                /**
                 * Both tint lists are built from TKMApp.appContext when the companion is first
                 * used, so that context must already be set by then.
                 */
                private val yellowColorList =
                        ColorStateList.valueOf(ContextCompat.getColor(TKMApp.appContext, R.color.text_active))
                private val whiteColorList =
                        ColorStateList.valueOf(ContextCompat.getColor(TKMApp.appContext, android.R.color.white))

                /**
                 * This list holds the short tones shown in the list, while ringtonesLongInfo takes
                 * raw files whose names start with an underscore. Both live in the companion, so
                 * their selected flags are shared by every instance.
                 */
                private val ringtoneInfo = ArrayList<RingtoneInfo>(30)
                private val ringtonesLongInfo = ArrayList<RingtoneInfo>(30)

                fun newInstance(): RingtoneFragment {
                        return RingtoneFragment()
                }

                /**
                 * Once the short list has entries, later calls return the stored lists without
                 * scanning again. Example: a raw file bell with a string resource bell of value
                 * Bell becomes RingtoneInfo(bell, Bell, id), while a file named _loop goes to the
                 * long list with the label _loop.
                 */
                fun getRingtones(ctx: Context, longRing : Boolean = false): List<RingtoneInfo> {
                        if (ringtoneInfo.size > 0) {
                                return if (!longRing) ringtoneInfo else ringtonesLongInfo
                        }
                        val fields = R.raw::class.java.fields
                        for (i in fields.indices) {
                                // R.raw fields are static, so the object passed to get and getInt
                                // is ignored. Only Int fields hold resource ids.
                                if (fields[i].get(fields[i]) is Int) {
                                        // get the id for the resource
                                        val id = fields[i].getInt(fields[i])
                                        val fileName = fields[i].name
                                        if (!fileName.startsWith("_")) {
                                                // get the id for the resource id. So we can get back
                                                // the string value with ctx.getString(id)
                                                val identifier = ctx.resources.getIdentifier(fileName, "string",
                                                        TKMApp.appContext.packageName)
                                                // resource not found, so return the filename instead
                                                val label = if (identifier > 0) ctx.getString(identifier) else fileName
                                                // A label that is blank after lookup, such as a
                                                // string resource made of spaces, keeps the tone out
                                                // of the list.
                                                if (label.isNotBlank()) {
                                                        ringtoneInfo.add(RingtoneInfo(fileName, label, id))
                                                }
                                        } else {
                                                ringtonesLongInfo.add(RingtoneInfo(fileName, fileName, id))
                                        }
                                }
                        }

                        return if (!longRing) ringtoneInfo else ringtonesLongInfo
                }
        }

        data class RingtoneInfo(val fileName: String,
                                val displayName: String,
                                val resourceId: Int,
                                var selected: Boolean = false)

        private lateinit var viewModel: ControlViewModel
        private val preferences by lazy {
                TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
        }

        /**
         * Wird in selectAndPlayRingtone() gesetzt
         */
        private var currentRingtoneFileName by preferences.string(null, TKMConstants.kPrefCurrentRingtone)

        /**
         * Die aktuelle Ringtone, die abgespielt wird
         */
        private var currentRingtone: Ringtone? = null

        override fun onAttach(context: Context) {
                super.onAttach(context)
                viewModel = ViewModelProviders.of(context as FragmentActivity).get(ControlViewModel::class.java)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                val ringtones = getRingtones(TKMApp.appContext)
                // With no saved choice the first tone counts as selected. This needs at least one
                // short tone, or ringtones[0] throws.
                val fileName = currentRingtoneFileName ?: ringtones[0].fileName
                // A saved name that matches no tone leaves every entry unselected.
                ringtones.forEach {
                        it.selected = fileName == it.fileName
                }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
                val rootView = inflater.inflate(R.layout.fragment_ringtone, container, false)
                return rootView
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                requireView().findViewById<RecyclerView>(R.id.toneList).layoutManager = LinearLayoutManager(context)
                // The adapter reads ringtoneInfo directly, so it relies on getRingtones having
                // filled it in onCreate.
                requireView().findViewById<RecyclerView>(R.id.toneList).adapter = RingtoneAdapter()
        }

        override fun onResume() {
                super.onResume()
                viewModel.canUseDrawer.value = false
                viewModel.actionBarTitle.value = getString(R.string.ringtones)
        }

        override fun onPause() {
                super.onPause()
                // Stopping here ends playback once the screen leaves the front. The drawer and
                // title are then given back to the other screens.
                currentRingtone?.stop()
                viewModel.canUseDrawer.value = true
                viewModel.actionBarTitle.value = null
        }

        inner class RingtoneAdapter : RecyclerView.Adapter<RingtoneAdapter.InfoHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoHolder {
                        // create a new view
                        val v = LayoutInflater.from(parent.context)
                                .inflate(R.layout.ringtone_item, parent, false)

                        val holder = InfoHolder(v)
                        return holder
                }

                /**
                 * Each branch sets the checked state and colors explicitly, because recycled
                 * holders keep the look of their previous row.
                 */
                override fun onBindViewHolder(holder: InfoHolder, position: Int) {
                        holder.name?.text = ringtoneInfo[position].displayName
                        if (ringtoneInfo[position].selected) {
                                holder.button?.isChecked = true
                                holder.button?.buttonTintList = yellowColorList
                                holder.icon?.imageTintList = yellowColorList
                                holder.name?.setTextColor(resources.getColor(R.color.text_active, null))
                        } else {
                                holder.button?.isChecked = false
                                holder.button?.buttonTintList = whiteColorList
                                holder.icon?.imageTintList = whiteColorList
                                holder.name?.setTextColor(resources.getColor(android.R.color.white, null))
                        }
                        // The listeners capture position. That stays valid because this code never
                        // reorders the list, and each selection rebinds all rows.
                        holder.button?.setOnClickListener {
                                selectAndPlayRingtone(position)
                        }
                        holder.itemView.setOnClickListener {
                                selectAndPlayRingtone(position)
                        }
                }

                override fun getItemCount(): Int {
                        return ringtoneInfo.size
                }

                inner class InfoHolder(v: View) : RecyclerView.ViewHolder(v) {
                        val icon = v.findViewById<ImageView>(R.id.toneIcon)
                        val name = v.findViewById<TextView>(R.id.name)
                        val button = v.findViewById<RadioButton>(R.id.radioButton)
                }
        }

        fun selectAndPlayRingtone(position: Int) {
                // Clearing every flag first leaves exactly one tone selected.
                ringtoneInfo.forEach { it.selected = false }
                ringtoneInfo[position].selected = true
                // onCreate reads this stored name back next time to restore the selection.
                currentRingtoneFileName = ringtoneInfo[position].fileName
                // On Android O and later a channel's sound cannot be changed once the channel
                // exists. So the channel with this id is deleted, and a new one is built by
                // NotificationAssistant from the chosen file name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        with((TKMApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)) {
                                deleteNotificationChannel("de.cytevex.sg")
                                createNotificationChannel(NotificationAssistant.createNotificationChannel(currentRingtoneFileName))
                        }
                }
                startRinging(ringtoneInfo[position])
                // Rebinding all rows repaints both the old and the new selection in their colors.
                requireView().findViewById<RecyclerView>(R.id.toneList).adapter?.notifyDataSetChanged()
        }

        /**
         * This is synchronized on the fragment, so two calls cannot interleave stopping the old
         * tone and replacing currentRingtone.
         */
        @Synchronized
        private fun startRinging(ringTone: RingtoneInfo) {
                if (currentRingtone?.isPlaying == true) {
                        currentRingtone?.stop()
                }

                val uriPath = "android.resource://" + TKMApp.appContext.packageName + "/" + ringTone.resourceId
                val uri = Uri.parse(uriPath)
                // getRingtone can return null, and the safe call then plays nothing.
                currentRingtone = RingtoneManager.getRingtone(activity, uri)
                currentRingtone?.play()
        }
}
