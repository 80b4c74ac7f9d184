/*
 * Lists the cached doors and, when one is tapped, swaps the content frame for a video call screen
 * to that door. onAttach fetches the activity-scoped ControlViewModel, so the drawer flag and
 * action bar title it sets are shared with the host activity. While resumed the fragment disables
 * the drawer and sets its own title, and onPause undoes both. The adapter reads
 * CacheAssistant.getDoorList() afresh for every count and bind, so rows follow whatever the cache
 * holds when the RecyclerView asks.
 */
package de.cytevex.tkm.control.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.cytevex.tkm.R
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.util.CacheAssistant
import logging.Level

class DoorSelectFragment: Fragment() {

    val log = TKMApp.logger.getLoggerKt(javaClass)

    private lateinit var viewModel: ControlViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoping to the activity returns the same ViewModel instance the activity and its other
        // fragments get; a host that is not a FragmentActivity makes this cast throw.
        viewModel = ViewModelProviders.of(context as FragmentActivity).get(ControlViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_doorselect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a layout manager the RecyclerView lays out no rows.
        requireView().findViewById<RecyclerView>(R.id.doorList).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.doorList).adapter = DoorInfoAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so the drawer is locked only while this list is in front.
        viewModel.canUseDrawer.value = false
        viewModel.actionBarTitle.value = getString(R.string.tab_tueren)
    }

    override fun onPause() {
        super.onPause()
        viewModel.canUseDrawer.value = true
        viewModel.actionBarTitle.value = null
    }

    companion object {

        fun newInstance(): DoorSelectFragment { return DoorSelectFragment() }
    }

    inner class DoorInfoAdapter : RecyclerView.Adapter<DoorInfoAdapter.DoorInfoHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoorInfoHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(R.layout.door_list_item, parent, false)
            return DoorInfoHolder(v)
        }

        override fun onBindViewHolder(holder: DoorInfoHolder, position: Int) {
            val doorList = CacheAssistant.getDoorList()
            // An empty cache skips indexing by position and leaves the holder unchanged.
            if (doorList.isEmpty())
                return

            holder.name?.text = doorList[position].name
            // Uses the position from bind time and opens a video call to that door. Adding to the
            // back stack under the call screen's name lets Back, and the end of the call, return to this list.
            holder.name?.setOnClickListener {
                log.doLogFormatted(Level.DEBUG, "Click on door", null)
                activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.contentFrame, CallControlFragment.newInstance(CallControlFragment.CALL_TO_DOOR_ACTION,
                    doorList[position].number, doorList[position].name, CallControlFragment.CALL_SUB_ACTION_NONE, CallControlFragment.CALL_TYPE_VIDEO))?.addToBackStack(ControlActivity.CALL_CONTROL_TAG)?.commit()
            }
        }

        /**
         * Asked of the cache each time, so no stored copy of the list can go stale.
         */
        override fun getItemCount() = CacheAssistant.getDoorList().size

        inner class DoorInfoHolder(v: View): RecyclerView.ViewHolder(v) {
           /**
            * Nullable because the layout may lack this id; the safe calls in onBindViewHolder then
            * do nothing.
            */
           val name: TextView? = v.findViewById(R.id.name)
        }
    }
}
