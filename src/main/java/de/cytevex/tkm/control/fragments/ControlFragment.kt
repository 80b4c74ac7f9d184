/*
 * Shows door camera images in a swipeable pager, and offers a drag gesture to open the door, a
 * timed light switch menu item and a delayed server message dialog. The observer on
 * GlobalRepo.imageListLoaded copies each new list into CacheAssistant, refreshes ImagePagerAdapter
 * and switches between the pager and the empty-list layout. Scrolling the pager calls
 * displayImage, which fills the labels and arrows for the image under the midpoint. Each loaded
 * bitmap comes back through computeHeight, which uses pictureWidth from a one-time layout listener
 * to size the pager. The job fields in the companion object are shared by every instance.
 */
package de.cytevex.tkm.control.fragments

import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.communication.UserCommunication
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.control.fragments.draghelper.DragEventListenerDoorOpen
import de.cytevex.tkm.control.fragments.draghelper.DragShadowBuilderDoor
import de.cytevex.tkm.model.InHomeImage
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.CacheAssistant
import de.cytevex.tkm.util.IServiceCallback
import de.cytevex.tkm.util.ListAndImageLoaders
import de.cytevex.tkm.util.ModalDialogManager
import de.cytevex.tkm.util.TKMConstants
import de.cytevex.tkm.webservice.InHomeDataManager
import de.tw.kotlinutils.dpsToPixel
import de.tw.kotlinutils.int
import de.tw.kotlinutils.string
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Level

/**
 * Implements ComputeHeightCallback so ListAndImageLoaders can report each loaded bitmap back to
 * this fragment.
 */
class ControlFragment : Fragment(), ListAndImageLoaders.ComputeHeightCallback {

    private lateinit var mViewModel: ControlViewModel
    private val log = TKMApp.logger.getLoggerKt(this::class.java)
    val parent by lazy { activity as ControlActivity }
    private lateinit var shadowDrawable: Drawable
    /**
     * Pager height in pixels. It stays 0 until the first bitmap arrives, and computeHeight only
     * sets it while it is still 0 or less.
     */
    private var pictureContainerHeight: Int = 0
    /**
     * Usable picture width in pixels, set by the layout listener in setUiListeners. It stays 0
     * until pictureBackground has been measured.
     */
    private var pictureWidth: Int = 0
    /**
     * Becomes false for DEACTIVATE_LIGHT_TIME after a light switch tap; while false, the menu
     * shows the active icon.
     */
    private var noActiveLightSwitch = true
    val pagerAdapter = ImagePagerAdapter()
    /**
     * Setting this to true makes the observer restore the normal door button background. The
     * observer then sets it back to false.
     */
    val deactivateDoorBackground = MutableLiveData<Boolean>()
    /**
     * True between onResume and onStop. It triggers the message load and is checked again after
     * the load's delay.
     */
    val showUserMessage = MutableLiveData<Boolean>()
    private val userCommunication = UserCommunication()
    /**
     * Set once a non-empty list has arrived. From then on, onResume reloads the list itself.
     */
    private var loadedOnceByActivity = false

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        // Labels switch at the halfway point of a swipe. From position 2, an offset of 0.7 shows
        // image 3, while an offset of 0.3 still shows image 2.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            //more than 50% on the right side -> use this position
            if (positionOffset > 0.5f)
                displayImage(position + 1)
            else
                displayImage(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageSelected(position: Int) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The view model is scoped to the activity, so the gallery flag set in initFab reaches
        // whatever else observes that activity's ControlViewModel.
        mViewModel = ViewModelProviders.of(context as FragmentActivity).get(ControlViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shadowDrawable = resources.getDrawable(R.drawable.small_circle, null)
        val bitmap = Bitmap.createBitmap(shadowDrawable.intrinsicWidth,
                shadowDrawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888)
        // The bounds must be set before draw, or the drawable renders with empty bounds. The same
        // shadowDrawable is later handed to DragShadowBuilderDoor.
        shadowDrawable.setBounds(0, 0, shadowDrawable.intrinsicWidth, shadowDrawable.intrinsicHeight)
        val canvas = Canvas(bitmap)
        shadowDrawable.draw(canvas)

        //register livedata listeners
        setupObservers()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_control, container, false)
        // This tag is later read in onLongClick as the label of the drag ClipData.
        view.findViewById<ImageView>(R.id.doorOpen).tag = DRAG_SHADOW_TAG
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Labels start empty and hidden behind the separator until displayImage fills them.
        view.findViewById<TextView>(R.id.doorName).text = ""
        view.findViewById<TextView>(R.id.day).text = ""
        view.findViewById<TextView>(R.id.time).text = ""
        view.findViewById<View>(R.id.viewSeparator).visibility = View.INVISIBLE
        setUiListeners()
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the stored height, because a recreated view starts with its layout default.
        setPictureHeight()
        // The first load is left to the activity; only after a list has arrived does each resume
        // trigger a reload.
        if (loadedOnceByActivity)
            ListAndImageLoaders.loadImageListSync()
        // Fires the showUserMessage observer, which starts the delayed message check.
        showUserMessage.value = true
    }

    override fun onStop() {
        super.onStop()
        showUserMessage.value = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.call_control, menu)
        val item = menu.findItem(R.id.switchLight)

        if (!this.noActiveLightSwitch && item != null)
            item.icon = resources.getDrawable(R.drawable.ic_schalter_aktiv_yellow_24dp, null)

        // The light switch is hidden while the activity reports a network error.
        if (parent.showNetworkErrorMenuItem)
            item?.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Cancelling the old job first makes repeated taps restart the full 3 s window instead of
        // ending early.
        return if (item.itemId == R.id.switchLight) {
            //disable old job
            lightSwitchJob?.cancel()

            //change state
            noActiveLightSwitch = false
            parent.invalidateOptionsMenu()

            //delay deactivating button by 3 s
            lightSwitchJob = GlobalScope.launch(Dispatchers.Main) {
                delay(DEACTIVATE_LIGHT_TIME.toLong())
                noActiveLightSwitch = true
                parent.invalidateOptionsMenu()
            }

            //send to service
            InHomeDataManager.instance.switchLight(object : IServiceCallback<Int> {
                override fun onError(obj: ResponseObject<Int>): Boolean {
                    //clear the server url on failure
                    GlobalRepo.serverUrl.value = null
                    return true
                }

                override fun onSuccess(obj: ResponseObject<Int>) {}
            })

            true
        } else activity?.onOptionsItemSelected(item) ?: false
    }

    override fun computeHeight(bitmap: Bitmap?) {
        if (bitmap == null) return
        // Only the first bitmap sets the height. The ratio is shorter side over longer side, so it
        // is at most 1. With a 1280x720 or 720x1280 bitmap and pictureWidth 1000, the ratio is
        // 0.5625 and the height is 562.
        if (pictureContainerHeight <= 0) {
            val ratio: Float = when {
                bitmap.width > bitmap.height -> bitmap.height.toFloat() / bitmap.width
                bitmap.height > bitmap.width -> bitmap.width.toFloat() / bitmap.height
                else -> 1.0f
            }
            pictureContainerHeight = (pictureWidth * ratio).toInt()
            setPictureHeight()
        }
    }

    private fun setPictureHeight() {
        // Does nothing until a height is known or when the root view is not a ConstraintLayout.
        if (pictureContainerHeight > 0) {
            val container = view as? ConstraintLayout
            if (container != null) {
                val set = ConstraintSet()
                set.clone(container)
                set.constrainHeight(R.id.picture_pager, pictureContainerHeight)
                set.applyTo(container)
            }
        }
    }

    private fun setUiListeners() {
        setupDrag()
        initFab()

        requireView().findViewById<ViewPager>(R.id.picture_pager).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(R.id.picture_pager).addOnPageChangeListener(pageChangeListener)

        requireView().findViewById<ImageView>(R.id.leftArrow).setOnClickListener {
            requireView().findViewById<ViewPager>(R.id.picture_pager).arrowScroll(View.FOCUS_LEFT)
        }
        requireView().findViewById<ImageView>(R.id.rightArrow).setOnClickListener {
            requireView().findViewById<ViewPager>(R.id.picture_pager).arrowScroll(View.FOCUS_RIGHT)
        }

        //add a listener, since the width is not always measured immediately
        val layout = requireView().findViewById<android.view.View>(R.id.pictureBackground)
        // Removes itself once a positive width is seen. For example, a 1080 px wide layout at
        // density 3 loses 72 px on each side, giving pictureWidth 936.
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if ((layout as FrameLayout).width > 0)
                    pictureWidth = layout.width - dpsToPixel(24) * 2
                if (layout.width > 0) layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    private fun setupObservers() {
        GlobalRepo.imageListLoaded.observe(this, Observer {
            if (it != null) {
                // A null value keeps the previous cache; the adapter and views are still refreshed
                // from that cache.
                CacheAssistant.cacheImageList(LinkedList(it))
            }
            // Notified before the visibility change. Existing pages are then remapped through
            // getItemPosition.
            pagerAdapter.notifyDataSetChanged()
            if (CacheAssistant.getImageList().isEmpty()) {
                setViewsEmptyList()
            } else {
                requireView().findViewById<ViewPager>(R.id.picture_pager).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.picture).visibility = View.INVISIBLE
                // Posted so the pager has taken the new count before it jumps to the first item.
                view?.post {
                    requireView().findViewById<ViewPager>(R.id.picture_pager)?.setCurrentItem(0, true)
                }
                loadedOnceByActivity = true
            }
        })

        deactivateDoorBackground.observe(this, Observer {
            // Only true acts. Resetting the value to false inside the observer re-enters it with
            // false, which returns at once.
            if (it == false) return@Observer

            requireView().findViewById<ImageView>(R.id.doorOpen).background =
                    resources.getDrawable(R.color.foreground_new, null)
            deactivateDoorBackground.value = false
        })

        showUserMessage.observe(this, Observer {
            if (it != true) return@Observer
            loadJsonAndDisplayMessage()
        })
    }

    private fun loadJsonAndDisplayMessage() {
        // Runs off the main thread after a 5 s delay. If the user left in the meantime,
        // showUserMessage is false and nothing loads.
        GlobalScope.launch(Dispatchers.Default) {
            delay(5000)
            if (showUserMessage.value != true) return@launch //check if user already left view

            try {
                val dialog = userCommunication.loadUserCommunicationFile()
                var leftButton: UserCommunication.Button? = null
                var rightButton: UserCommunication.Button? = null
                // The first button becomes the left one; a right button exists only when there are
                // exactly two buttons.
                if (dialog.buttons.isNotEmpty()) leftButton = dialog.buttons[0]
                if (dialog.buttons.size == 2) rightButton = dialog.buttons[1]

                val userdata = TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
                val lastMsgDisplayed by userdata.int(-1, TKMConstants.kPrefLastUserMessageId)

                // The stored id defaults to -1, so a message shows only if its id differs from the
                // last one seen. The id is saved before display, so each message appears once.
                if (dialog.id != lastMsgDisplayed) {
                    log.doLogFormatted(Level.DEBUG, "New User Message from server, display it!", null)
                    userdata.edit().putInt(TKMConstants.kPrefLastUserMessageId, dialog.id).apply()

                    // Only the left button opens its URL in a viewer activity; the right button
                    // gets no click listener.
                    ModalDialogManager.handleMessage(activity!!, dialog.title, dialog.message,
                            leftButton?.title,
                            DialogInterface.OnClickListener { _, _ ->
                                if (leftButton?.url != null)
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(leftButton.url)))
                            },
                            rightButton?.title, null, true)
                } else {
                    log.doLogFormatted(Level.DEBUG, "No new User Message, do nothing", null)
                }
            } catch (e: Exception) {
                // Any exception while loading or displaying is logged, and no dialog is shown.
                log.doLogFormatted(Level.ERROR, "Loading json for User Dialog failed", e)
            }
        }
    }

    /**
     * Both arrows start visible, and each is hidden at its end of the list. With 3 images,
     * position 0 hides the left arrow and position 2 hides the right one.
     */
    private fun displayImage(position: Int) {
        val imageList = CacheAssistant.getImageList()

        val rightArrow = requireView().findViewById<ImageView>(R.id.rightArrow)
        rightArrow.visibility = View.VISIBLE
        val leftArrow = requireView().findViewById<ImageView>(R.id.leftArrow)
        leftArrow.visibility = View.VISIBLE

        requireView().findViewById<FloatingActionButton>(R.id.galleryFab).show()
        requireView().findViewById<TextView>(R.id.day).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.time).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.doorName).visibility = View.VISIBLE

        if (position <= 0)
            leftArrow.visibility = View.INVISIBLE
        if (position >= imageList.size - 1)
            rightArrow.visibility = View.INVISIBLE

        val image = imageList[position]
        requireView().findViewById<TextView>(R.id.doorName).text = image.name.toString()
        requireView().findViewById<View>(R.id.viewSeparator).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.day).text = image.dateString
        requireView().findViewById<TextView>(R.id.time).text = image.timeString
    }

    /**
     * Shows the placeholder picture instead of the pager and hides labels, arrows and the gallery
     * button.
     */
    fun setViewsEmptyList() {
        requireView().findViewById<ViewPager>(R.id.picture_pager).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.picture).visibility = View.VISIBLE

        requireView().findViewById<View>(R.id.viewSeparator).visibility = View.INVISIBLE

        requireView().findViewById<TextView>(R.id.day).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.time).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.doorName).visibility = View.INVISIBLE

        requireView().findViewById<ImageView>(R.id.leftArrow).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.rightArrow).visibility = View.INVISIBLE

        requireView().findViewById<FloatingActionButton>(R.id.galleryFab).hide()

        //constrain the door lock between the picture background and the end line
        val container = view as? ConstraintLayout
        if (container != null) {
            val set = ConstraintSet()
            set.clone(container)
            set.connect(R.id.doorLockBig, ConstraintSet.TOP, R.id.pictureBackground, ConstraintSet.TOP)
            set.connect(R.id.doorLockBig, ConstraintSet.BOTTOM, R.id.endLine, ConstraintSet.TOP)
            set.applyTo(container)
        }
    }

    private fun initFab() {
        requireView().findViewById<FloatingActionButton>(R.id.galleryFab).setOnClickListener {
            // The gallery cannot be opened while the activity reports a network error.
            if (parent.showNetworkErrorMenuItem) return@setOnClickListener

            mViewModel.showImageGallery.value = true
        }
    }

    private fun setupDrag() {
        // The door number is read once, when the view is set up. A later change to the preference
        // is not seen until the view is recreated.
        val userdata = TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE)
        val lastCalledNumber: String? by userdata.string(null, TKMConstants.kPrefLastCalledNumber)
        val doorNumber = lastCalledNumber ?: DOOR_UNKNOWN

        requireView().findViewById<ImageView>(R.id.doorOpen).setOnClickListener {
            //reset old job
            doorBackgroundJob?.cancel()
            //set red background
            requireView().findViewById<ImageView>(R.id.doorOpen).background =
                    ResourcesCompat.getDrawable(resources, android.R.color.holo_red_dark, null)
            //start a new job
            doorBackgroundJob = GlobalScope.launch(Dispatchers.Main) {
                // After 200 ms, the observer on deactivateDoorBackground replaces the red flash
                // with the normal background.
                delay(200)
                deactivateDoorBackground.value = true
            }
        }

        requireView().findViewById<ImageView>(R.id.doorOpen).setOnLongClickListener(object : View.OnLongClickListener {

            override fun onLongClick(v: View): Boolean {
                // Returning true consumes the long click, so no drag and no group show up.
                if (parent.showNetworkErrorMenuItem) return true //don't start this service if we have an error

                // openGroup is the group that DragEventListenerDoorOpen receives, so it must be
                // visible while dragging.
                requireView().findViewById<Group>(R.id.openGroup).visibility = View.VISIBLE
                // Create a new ClipData.
                val dragData = ClipData.newPlainText(v.tag as CharSequence, doorNumber)
                val myShadow = DragShadowBuilderDoor(requireView().findViewById(R.id.doorOpen),
                        shadowDrawable)
                // startDragAndDrop exists from API 24; older devices use the deprecated startDrag
                // with the same arguments.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.startDragAndDrop(dragData, myShadow, null, 0)
                } else {
                    @Suppress("DEPRECATION")
                    v.startDrag(dragData,
                            myShadow,
                            null,
                            0)
                }
            }
        })

        val doorOpenView = requireView().findViewById<ImageView>(R.id.doorLockBig)
        // doorLockBig is the drop target for the door drag.
        doorOpenView.setOnDragListener(DragEventListenerDoorOpen(requireView().findViewById(R.id.openGroup)))
    }

    /**
     * Every call reads CacheAssistant's current list, so the count and pages follow whatever the
     * observer cached last.
     */
    inner class ImagePagerAdapter : PagerAdapter() {
        private val inflater by lazy { parent.getSystemService(LayoutInflater::class.java) }

        override fun getCount(): Int {
            return CacheAssistant.getImageList().size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The page view is tagged with its InHomeImage so getItemPosition can find it again.
            // The loader reports the bitmap to computeHeight.
            val view = inflater.inflate(R.layout.slide_item, container, false) as ImageView
            val image = CacheAssistant.getImageList()[position]
            view.tag = image
            ListAndImageLoaders.loadImageIntoView(image, view, this@ControlFragment)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getItemPosition(obj: Any): Int {
            //need to find out the corresponding index again, so we have to search objects with the tag set in "instantiateItem"
            val imageView = obj as View
            val image = imageView.tag as InHomeImage

            val imageList = CacheAssistant.getImageList()
            for (i in 0 until imageList.size)
                if (image.id == imageList[i].id) return i

            return PagerAdapter.POSITION_NONE
        }
    }

    companion object {

        /**
         * These jobs are shared by all instances, so a new fragment can cancel a job started by an
         * earlier one.
         */
        private var lightSwitchJob: Job? = null
        private var doorBackgroundJob: Job? = null

        const val DOOR_UNKNOWN = "UNKNOWN"
        private const val DRAG_SHADOW_TAG = "key_shadow"

        /**
         * Milliseconds the light switch icon stays active.
         */
        const val DEACTIVATE_LIGHT_TIME = 3000
        fun newInstance() = ControlFragment()
    }
}
