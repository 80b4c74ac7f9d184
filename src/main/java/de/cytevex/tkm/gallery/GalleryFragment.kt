/*
 * Shows the user's images as a vertical list of days, each day a grid of three thumbnails per row,
 * plus a full-size pager that opens over a dimmed list when a thumbnail is tapped. A new list from
 * GlobalRepo is cached in CacheAssistant, grouped into midnight buckets (newest day first) and
 * decoded one bitmap at a time in a main-thread coroutine. The list appears after the 25th bitmap,
 * or after the last one if there are fewer. The day list reads a snapshot, listOfImagesPerDay,
 * whose image lists are the same objects held in the map, so selecting or removing an image
 * affects both. The pager indexes CacheAssistant's list directly, and imageOfDayForPosition maps a
 * pager index back to a day and an image by counting through the snapshot in order.
 */
package de.cytevex.tkm.gallery

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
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
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.model.InHomeImage
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.util.CacheAssistant
import de.cytevex.tkm.util.CalendarHelper
import de.cytevex.tkm.util.ListAndImageLoaders
import de.cytevex.tkm.util.ModalDialogManager
import de.tw.kotlinutils.dpsToPixel

import java.util.Calendar
import java.util.LinkedList
import java.util.concurrent.ConcurrentSkipListMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logging.Level

/**
 * Also serves as the callback that sizes the pager from the first full-size bitmap the loader
 * delivers.
 */
class GalleryFragment : Fragment(), ListAndImageLoaders.ComputeHeightCallback {
    private val log = TKMApp.logger.getLoggerKt(GalleryFragment::class.java)
    private val galleryAdapter = GalleryAdapter()
    private val today = CalendarHelper.calendarTodayMidnight()
    private val yesterday = CalendarHelper.calendarYesterdayMidnight()
    // newest day first
    private val imagesGroupedPerDay = ConcurrentSkipListMap<Long, MutableList<ImageForDay>>(Comparator { a, b ->
        if (a > b) -1 else if (a < b) 1 else 0
    })
    /**
     * Null until the first haveSomeImages trigger. It is rebuilt from the map on that trigger and
     * again when prefetching ends. Both adapters' selection and position logic read this snapshot,
     * not the map.
     */
    private var listOfImagesPerDay: List<Pair<Long, MutableList<ImageForDay>>>? = null
    /**
     * Serves only as a trigger. The observer ignores the Boolean and rebuilds the snapshot each
     * time the value is set.
     */
    private val haveSomeImages = MutableLiveData<Boolean>()
    /**
     * Set while a deletion runs and cleared only by the haveSomeImages observer. It stops vertical
     * scrolling and thumbnail clicks.
     */
    private var blockUserActions = false
    private val parent by lazy { activity as ControlActivity }
    private val pagerAdapter = ImagePagerAdapter()
    /**
     * Shown for any image whose bitmap is still null or failed to decode.
     */
    private val noPicture by lazy { getBitmapFromVectorDrawable(R.drawable.ic_kein_bild_white_104dp) }
    /**
     * Zero means not yet computed. computeHeight sets it once, from the first non-null bitmap.
     */
    private var pictureContainerHeight = 0
    private var pageChangeListener = object: ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) { }

        // Acts only while the big picture is open, because showFirstBigPicture sets
        // requestToolbarNavigation. Once the scroll is more than halfway to the next page, that
        // page counts as active. Example: position 3 with offset 0.7 shows image 4.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (!viewModel.requestToolbarNavigation) {
                return
            }
            if (positionOffset == Float.NaN) {
                showActiveBigPicture(position)
            } else if (positionOffset > 0.5) {
                showActiveBigPicture(position + 1)
            } else {
                showActiveBigPicture(position)
            }
        }

        override fun onPageSelected(position: Int) { }
    }
    /**
     * True from the moment a new list is grouped until prefetching finishes. While it is set, menu
     * actions and long clicks are ignored and a newly arriving list is cached but not regrouped.
     */
    private var preFetchActive = false
    private lateinit var viewModel: ControlViewModel
    private var inSelectState = false
    /**
     * Side of the square each thumbnail fits into. It stays 0 until the list has been laid out
     * with a non-zero width.
     */
    private var smallImageWidthHeight = 0
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The ControlViewModel is shared with the activity. It must be obtained here, before
        // onCreate, because setupObservers already reads it.
        viewModel = ViewModelProviders.of(context as FragmentActivity).get(ControlViewModel::class.java)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers are bound to the fragment's lifecycle, so LiveData delivers only while it is
        // started, after onViewCreated. The requireView calls inside them rely on that.
        setupObservers()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.image_gallery, container, false)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {


        val listView = requireView().findViewById<RecyclerView>(R.id.gallery_list)
        listView.setHasFixedSize(true)
        // Vertical scrolling is disabled while a deletion blocks user actions.
        listView.layoutManager = object : LinearLayoutManager(listView.context) {
            override fun canScrollVertically(): Boolean {
                return (!blockUserActions && orientation == LinearLayoutManager.VERTICAL)
            }
        }
        // Computes the thumbnail size once, from the first layout pass with a real width. Example:
        // a 1080 px wide list with 4 dp equal to 12 px gives (1080 - 24) / 3 = 352 px.
        listView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (listView.width > 0) {
                    smallImageWidthHeight = (listView.width - fourDpPixel*2) / IMAGES_PER_LINE
                }
                if (listView.width > 0) {
                    listView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
        val bigPictureContainer = requireView().findViewById<View>(R.id.bigPictureContainer)
        val picturePager = bigPictureContainer.findViewById<ViewPager>(R.id.picture_pager)
        picturePager.adapter = pagerAdapter
        bigPictureContainer.findViewById<ViewPager>(R.id.picture_pager).addOnPageChangeListener(pageChangeListener)
        // A click listener makes the dimmer consume taps, so the thumbnails under it cannot be
        // clicked while the big picture is shown.
        requireView().findViewById<FrameLayout>(R.id.darkTransparent).setOnClickListener{}
    }

    override fun onResume() {
        super.onResume()
        // The drawer is disabled and the title set only while the gallery is resumed. onPause
        // restores both.
        viewModel.canUseDrawer.value = false
        viewModel.actionBarTitle.value = getString(R.string.picture_gallery)
    }



    override fun onPause() {
        super.onPause()
        viewModel.canUseDrawer.value = true
        viewModel.actionBarTitle.value = null
    }

    /**
     * Runs again on every invalidateOptionsMenu call. The selection menu items are hidden while
     * the big picture is open, and Delete is shown whenever anything is selected, including the
     * image the pager marks as active.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.gallery, menu)
        val deleteEnabled = isAnImageSelected()
        val bigPicture = requireView().findViewById<View>(R.id.bigPictureContainer)
        if (bigPicture.visibility == View.VISIBLE) {
            menu.findItem(R.id.select_all).isVisible = false
            menu.findItem(R.id.select_mode).isVisible = false

        } else {
            menu.findItem(R.id.select_all).isVisible = !inSelectState
            menu.findItem(R.id.select_mode).isVisible = !inSelectState
        }
        menu.findItem(R.id.clear_select).isVisible = inSelectState
        menu.findItem(R.id.delete).isVisible = deleteEnabled
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.delete -> {
                if (!blockUserActions && !preFetchActive) askToDelete()
                true
            }
            // Toggles between selecting every image and clearing the selection, then redraws all
            // rows so the thumbnail frames follow.
            R.id.select_all -> {
                if (!blockUserActions && !preFetchActive) {
                    if (inSelectState) {
                        inSelectState = false
                        clearSelection()
                    } else {
                        inSelectState = true
                        selectAllImages()
                    }
                    galleryAdapter.notifyDataSetChanged()
                    parent.invalidateOptionsMenu()
                }
                true
            }
            // Entering select mode selects nothing yet. Leaving it clears the selection and
            // redraws the rows.
            R.id.select_mode -> {
                if (!blockUserActions && !preFetchActive) {
                    if (inSelectState) {
                        inSelectState = false
                        clearSelection()
                        galleryAdapter.notifyDataSetChanged()
                    } else {
                        inSelectState = true
                    }
                    parent.invalidateOptionsMenu()
                }
                true
            }
            // Runs even while actions are blocked or prefetching.
            R.id.clear_select -> {
                inSelectState = false
                clearSelection()
                parent.invalidateOptionsMenu()
                galleryAdapter.notifyDataSetChanged()
                true
            }
            else -> {
                // Any other item, such as the toolbar's home button, is handled by the activity.
                parent.onOptionsItemSelected(item)
            }
        }
    }


    private fun setupObservers() {

        // The first trigger attaches the adapter. Later triggers refresh both adapters from a new
        // snapshot and end the block that a deletion set.
        haveSomeImages.observe(this, Observer<Boolean>{
            listOfImagesPerDay = imagesGroupedPerDay.toList().toMutableList()
            val listView = requireView().findViewById<RecyclerView>(R.id.gallery_list)
            listView.adapter = galleryAdapter
            galleryAdapter.notifyDataSetChanged()
            pagerAdapter.notifyDataSetChanged()
            blockUserActions = false
        })

        // A toolbar navigation event while the big picture is open closes it. Turning off
        // requestToolbarNavigation first stops the page listener from reselecting images.
        viewModel.toolbarNavigation.observe(this, Observer<Boolean?>{
            val bigPicture = requireView().findViewById<View>(R.id.bigPictureContainer)
            if (bigPicture.visibility == View.VISIBLE) {
                viewModel.requestToolbarNavigation = false
                closeBigPicture() // action to hide picture is fired
            }
        })

        // A copy of the list is cached, and CacheAssistant's list becomes the source for both
        // grouping and the pager.
        GlobalRepo.imageListLoaded.observe(this, Observer<List<InHomeImage>> {list ->
            CacheAssistant.cacheImageList(LinkedList<InHomeImage>(list))
            // An empty list pops the back stack up to and including CONTROL_TAG, but the code
            // below still runs.
            if (CacheAssistant.getImageList().isEmpty()) {
                // No pictures available
                activity?.supportFragmentManager?.popBackStack(ControlActivity.CONTROL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            // Regrouping starts only if no prefetch is running. The map is cleared first, so days
            // from an earlier list do not remain.
            if (!preFetchActive) {
                preFetchActive = true
                requireView().findViewById<ProgressBar>(R.id.galleryProgress)?.visibility = View.VISIBLE
                imagesGroupedPerDay.clear()
                groupImageList(CacheAssistant.getImageList())
                prefetchImages()
            }
        })
    }

    /**
     * Relies on the list being ordered newest first, because the day is only ever stepped
     * backwards. Example: if the first image is on the 14th at 15:00, the bucket starts at the
     * 14th, 00:00. A later image on the 12th at 09:00 steps the bucket back twice, to the 12th,
     * 00:00.
     */
    private fun groupImageList(imageList: List<InHomeImage>?) {
        if (imageList == null || imageList.isEmpty()) return
        var currentDate = imageList[0].date.clone() as Calendar
        currentDate.set(Calendar.HOUR_OF_DAY, 0)
        currentDate.set(Calendar.MINUTE, 0)
        currentDate.set(Calendar.SECOND, 0)
        currentDate.set(Calendar.MILLISECOND, 0)
        for (inHomeImage in imageList) {
            while (inHomeImage.date.timeInMillis < currentDate.timeInMillis) {
                currentDate.add(Calendar.DAY_OF_MONTH, -1) // back by one day, midnight also across a DST change
            }
            addImageToMap(currentDate.timeInMillis, inHomeImage)
        }
    }

    /**
     * Creates the day's list on its first image. Within a day, images keep the order of the input
     * list.
     */
    private fun addImageToMap(midnight: Long, image: InHomeImage) {
        var imagesOfDay = imagesGroupedPerDay[midnight]
        if (imagesOfDay == null) {
            imagesOfDay = mutableListOf()
            imagesGroupedPerDay[midnight] = imagesOfDay
        }
        imagesOfDay.add(ImageForDay(image))
    }

    /**
     * Runs on the main thread and decodes one image at a time on the Default dispatcher, so each
     * bitmap is assigned on the main thread. Example: with 40 images the list appears after the
     * 25th, and after the loop a new snapshot shows the other 15. With 10 images the list first
     * appears after the loop.
     */
    private fun prefetchImages() {
        GlobalScope.launch(Dispatchers.Main) {
            var count = 0
            imagesGroupedPerDay.entries.forEach{entry ->
                entry.value.forEach {
                    it.bitmap = withContext(Dispatchers.Default) {
                        ListAndImageLoaders.loadImageCacheServer(it.metaData, true)
                    }
                    count += 1
                    if (count == SHOW_IMAGES_TRIGGER) {
                        haveSomeImages.value = true
                    }
                }
            }

            if (count < SHOW_IMAGES_TRIGGER) {
                haveSomeImages.value = true
            } else {
                listOfImagesPerDay = imagesGroupedPerDay.toList().toMutableList()
                galleryAdapter.notifyDataSetChanged()
                pagerAdapter.notifyDataSetChanged()
            }
            // An open big picture is re-pointed at a valid index, because the list may have
            // changed.
            refreshBigPictureIfDisplayed()
            // The view is gone when the user left the gallery while the images were decoded.
            view?.findViewById<ProgressBar>(R.id.galleryProgress)?.visibility = View.GONE
            // Cleared last, so menu actions stay ignored until the progress bar is hidden.
            preFetchActive = false
        }
    }

    /**
     * The return inside the inline forEach leaves the whole function at the first selected image.
     */
    private fun isAnImageSelected() : Boolean {
        listOfImagesPerDay?.forEach { it.second.forEach { if (it.selected) return true } }
        return false
    }

    /**
     * Matches by uuid against the cached list. If nothing matches, it returns the list's size.
     */
    private fun positionInGlobalImageList(imageForDay: ImageForDay): Int {
        var currentIndex = 0
        for (image in CacheAssistant.getImageList()) {
            if (image.uuid == imageForDay.metaData.uuid) return currentIndex
            currentIndex += 1
        }
        return currentIndex
    }
    /**
     * Without a selection no dialog is shown. The positive button deletes and the cancel button
     * does nothing.
     */
    private fun askToDelete() {
        if (listOfSelectedImages().isEmpty()) {
            return
        }
        val title = getString(R.string.delete)
        val text = getString(R.string.ask_delete_image)
        val delAction = DialogInterface.OnClickListener { _,_ ->
            deleteSelectedImages()
        }
        val cancelAction = DialogInterface.OnClickListener{_,_ -> }

        ModalDialogManager.handleMessage(parent, title, text, ModalDialogManager.defaultPositiveActionText, delAction, cancelAction, true, false)
    }

    /**
     * The selected images are removed from the day lists before any server call, so they disappear
     * on the next redraw. Deletions run one after another off the main thread. Afterwards the
     * cache is told the list changed and the list is reloaded. Actions stay blocked until
     * haveSomeImages fires again.
     */
    private fun deleteSelectedImages() {
        val toDelete = listOfImagesToDelete()
        if (toDelete.isNotEmpty()) {
            blockUserActions = true
            requireView().findViewById<ProgressBar>(R.id.galleryProgress)?.visibility = View.VISIBLE
            GlobalScope.launch {
                for (image in toDelete) {
                    withContext(Dispatchers.Default) {
                        ListAndImageLoaders.deleteImage(image)
                    }
                }
                CacheAssistant.notifyImageListChanged()
                ListAndImageLoaders.loadImageListSync()
            }
        }
        parent.invalidateOptionsMenu()
    }

    /**
     * Removes each selected image from its day list through the iterator while collecting its
     * metadata. A day whose images are all removed stays in the snapshot as an empty list, which
     * onBindViewHolder logs and hides.
     */
    private fun listOfImagesToDelete() : List<InHomeImage> {
        val list = mutableListOf<InHomeImage>()
        listOfImagesPerDay?.forEach { imagesForDay ->
            imagesForDay.second.iterator().let {
                while(it.hasNext()) {
                    val imageForDay = it.next()
                    if (imageForDay.selected) {
                        list += imageForDay.metaData
                        it.remove()
                    }
                }
            }
        }
        return list
    }


    private fun selectAllImages() {
        listOfImagesPerDay?.forEach {forDay ->
            forDay.second.forEach { it.selected = true}
        }
    }


    /**
     * With all set to true, every image is returned whatever its selection.
     */
    private fun listOfSelectedImages(all: Boolean = false) : List<InHomeImage> {
        val list = mutableListOf<InHomeImage>()
        listOfImagesPerDay?.forEach {ofDay ->
            ofDay.second.iterator().apply {
                forEach {
                    if (it.selected || all) {
                        list.add(it.metaData)
                    }
                }
            }
        }
        return list
    }

    private fun clearSelection() {
        listOfImagesPerDay?.forEach {forDay ->
            forDay.second.forEach { it.selected = false}
        }
    }

    /**
     * Opens the pager on the tapped image's index in the cached list. setCurrentItem is posted so
     * it runs after the container has become visible. Setting requestToolbarNavigation lets the
     * page listener then mark the shown image as selected.
     */
    private fun showFirstBigPicture(imageForDay: ImageForDay) {
        val requestedIndex = positionInGlobalImageList(imageForDay)
        val dimmer = view?.findViewById<FrameLayout>(R.id.darkTransparent)
        dimmer?.visibility = View.VISIBLE
        val bigPicture = view?.findViewById<View>(R.id.bigPictureContainer)
        bigPicture?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.bigPictureContainer).post{
            requireView().findViewById<View>(R.id.bigPictureContainer).findViewById<ViewPager>(R.id.picture_pager).setCurrentItem(requestedIndex, true)
        }
        parent.invalidateOptionsMenu()
        viewModel.requestToolbarNavigation = true
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * The shown image becomes the only selected one, so Delete in the menu acts on exactly that
     * image.
     */
    private fun showActiveBigPicture(showIndex: Int) {
        clearSelection()
        imageOfDayForPosition(showIndex)?.let {
            it.selected = true
            showBigPictureInfo(it.metaData)
            parent.invalidateOptionsMenu()
        }
    }


    private fun showBigPictureInfo(image: InHomeImage) {
        val bigPicture = view?.findViewById<View>(R.id.bigPictureContainer)
        bigPicture?.findViewById<TextView>(R.id.doorName)?.text = image.name
        bigPicture?.findViewById<TextView>(R.id.day)?.text = image.dateString
        bigPicture?.findViewById<TextView>(R.id.time)?.text = image.timeString


    }

    private fun refreshBigPictureIfDisplayed() {
        val bigPicture = view?.findViewById<View>(R.id.bigPictureContainer)
        if (bigPicture != null && bigPicture.visibility == View.VISIBLE) {
            bigPicture.findViewById<ViewPager>(R.id.picture_pager).also {
                val imageList = CacheAssistant.getImageList()
                // Clamps to the last index after the list shrank. Example: with current item 9 and
                // 7 images left, index 6 is shown. With no image left nothing is shown.
                val index = if (it.currentItem >= imageList.size) imageList.size - 1 else it.currentItem
                if (index >= 0) showActiveBigPicture(index)
            }
        }
    }

    /**
     * Clearing the selection here hides Delete, and the row redraw removes the frame from the last
     * shown image.
     */
    private fun closeBigPicture() {
        val bigPicture = view?.findViewById<View>(R.id.bigPictureContainer)
        bigPicture?.visibility = View.GONE
        val dimmer = view?.findViewById<FrameLayout>(R.id.darkTransparent)
        dimmer?.visibility = View.GONE
        clearSelection()
        parent.invalidateOptionsMenu()
        galleryAdapter.notifyDataSetChanged()
    }

    /**
     * Maps a flat index, counting images across days in snapshot order, to its day and position.
     * Example: with day sizes 2, 3 and 1, position 4 moves nextStart from 1 to 4 and selects day
     * 1, then indexInDay reaches 2, the last image of that day.
     */
    private fun imageOfDayForPosition(position: Int) : ImageForDay? {
        listOfImagesPerDay?.let {
            var datePosition = 0
            var currPosition = 0
            var indexInDay = 0
            var nextStart = it[0].second.size - 1 // -1 because starts with 0
            while(position > nextStart) {
                currPosition = nextStart + 1
                nextStart += it[++datePosition].second.size
            }
            while(position > currPosition + indexInDay) {
                indexInDay++
            }
            return it[datePosition].second[indexInDay]
        }

        return null
    }

    /**
     * Renders the drawable into a new ARGB bitmap at its intrinsic size. Returns null if the
     * resource cannot be loaded.
     */
    private fun getBitmapFromVectorDrawable(drawableId: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(TKMApp.appContext, drawableId)
        drawable?.let {
            val bitmap = Bitmap.createBitmap(it.intrinsicWidth, it.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            it.setBounds(0, 0, canvas.width, canvas.height)
            it.draw(canvas)
            return bitmap
        }

        return null
    }

    /**
     * The height ratio is the short side over the long side, whatever the orientation. Example: a
     * 1920 x 1080 bitmap gives 0.5625, and a 1080 px wide screen gives a height of 607 px. Only
     * the first non-null bitmap sets it.
     */
    override fun computeHeight(bitmap: Bitmap?) {
        if (bitmap != null && pictureContainerHeight == 0) {
            val percentOfWidth = if(bitmap.width > bitmap.height) {
                bitmap.height.toFloat() / bitmap.width.toFloat()
            } else if (bitmap.height > bitmap.width) {
                bitmap.width.toFloat() / bitmap.height.toFloat()
            } else {
                1f
            }
            pictureContainerHeight = (ControlActivity.screenWidthPx * percentOfWidth).toInt()
            setPictureHeight()
        }
    }

    /**
     * Replaces the pager's height constraint with the computed height, keeping the container's
     * other constraints by cloning them first.
     */
    private fun setPictureHeight() {
        if (pictureContainerHeight != 0) {
            val container = requireView().findViewById<View>(R.id.bigPictureContainer) as ConstraintLayout
            ConstraintSet().apply {
                clone(container)
                constrainHeight(R.id.picture_pager, pictureContainerHeight)
                applyTo(container)
            }
        }
    }

    /**
     * Has one row per day in the snapshot. Each bind rebuilds that row's thumbnails from scratch.
     */
    inner class GalleryAdapter: RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.gallery_item, parent, false)
            return ViewHolder(itemView)
        }

        /**
         * Counts the listOfImagesPerDay snapshot that binding reads.
         */
        override fun getItemCount(): Int = listOfImagesPerDay?.size ?: 0

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            listOfImagesPerDay?.let {
                val dayEntry = it[position]
                val dayMillis = dayEntry.first
                if (dayEntry.second.isEmpty()) {
                    log.doLogFormatted(Level.WARN, "No images for position $position with time $dayMillis", null)
                    holder.dateTitle.visibility = View.GONE
                    return
                }
                // today and yesterday are midnights taken when the fragment was created.
                if (dayMillis >= today.timeInMillis) {
                    holder.dateTitle.text = getString(R.string.today)
                } else if (dayMillis >= yesterday.timeInMillis) {
                    holder.dateTitle.text = getString(R.string.yesterday)
                } else {
                    holder.dateTitle.text = dayEntry.second[0].metaData.dateString
                }

                holder.dateTitle.visibility = View.VISIBLE

                // Any children beyond one are thumbnails from an earlier bind, with ids 1 and up,
                // and they are removed before new ones are added.
                if (holder.dayLayout.childCount > 1) {
                    resetLayout(holder.dayLayout)
                }

                // selectImagesOfDay casts this tag to Boolean, so it must be set before any click. It
                // follows the day's selection, as a recycled title may carry another day's.
                holder.dateTitle.tag = dayEntry.second.all { it.selected }
                holder.dateTitle.setOnClickListener {
                    // The captured position is the one this row was bound with.
                    selectImagesOfDay(position, it)
                }


                // Thumbnail ids start at 1 and stay contiguous, because layoutImages and
                // resetLayout address the views as ids 1 to n.
                var nextId = 1
                for (currentImage in dayEntry.second) {
                    val bitmap = currentImage.bitmap ?: noPicture
                    // An image is skipped only if both its bitmap and the fallback are null, and
                    // then no id is used up.
                    bitmap?.let {
                        val imageView = createImageView(it, nextId, currentImage)
                        holder.dayLayout.addView(imageView)
                        nextId += 1
                    }
                }
                // nextId is one past the last id used, so this passes the number of thumbnails
                // added.
                layoutImages(holder, nextId - 1)
            }
        }

        /**
         * Fits the bitmap into the thumbnail square while keeping its aspect ratio. Example: with
         * a 352 px side, a 1920 x 1080 bitmap becomes 352 x 198. The background color shows
         * through the padding and frames selected images.
         */
        private fun createImageView(bitmap: Bitmap, imageId: Int, imageForDay: ImageForDay): ImageView {
            var width = smallImageWidthHeight.toFloat()
            var height = smallImageWidthHeight.toFloat()
            if (bitmap.width > bitmap.height) {
                height *= bitmap.height.toFloat() / bitmap.width.toFloat()
            } else if (bitmap.height > bitmap.width){
                width *= bitmap.width.toFloat() / bitmap.height.toFloat()
            }

            val drawable = BitmapDrawable(this@GalleryFragment.resources, bitmap)
            drawable.setBounds(0,0, width.toInt(), height.toInt())
            val imageView = ImageView(TKMApp.appContext)
            imageView.setImageDrawable(drawable)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.minimumWidth = width.toInt()
            imageView.minimumHeight = height.toInt()
            // 4 dp padding
            imageView.setPadding(fourDpPixel, fourDpPixel, fourDpPixel, fourDpPixel)
            if (!imageForDay.selected) {
                imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.background_new))
            } else {
                imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.text_active))
            }
            // In select mode a tap toggles only this image and recolors it directly, without
            // rebinding the row. Otherwise the tap opens the big picture.
            imageView.setOnClickListener {
                if (blockUserActions) {
                    return@setOnClickListener
                }
                if (inSelectState) {
                    if (!imageForDay.selected) {
                        imageForDay.selected = true
                        imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.text_active))
                    } else {
                        imageForDay.selected = false
                        imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.background_new))
                    }
                    parent.invalidateOptionsMenu()
                } else {
                    showFirstBigPicture(imageForDay)
                }
            }

            // A long press outside select mode enters it and toggles this image. Inside select
            // mode it leaves the mode and clears every selection. The long press is always
            // consumed, so no tap follows.
            imageView.setOnLongClickListener {
                if (!blockUserActions && !preFetchActive) {
                    if (inSelectState) {
                        inSelectState = false
                        clearSelection()
                        galleryAdapter.notifyDataSetChanged()
                    } else {
                        inSelectState = true
                        if (!imageForDay.selected) {
                            imageForDay.selected = true
                            imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.text_active))
                        } else {
                            imageForDay.selected = false
                            imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.background_new))
                        }
                    }
                    parent.invalidateOptionsMenu()
                }
                true
            }

            imageView.id = imageId
            return imageView
        }

        /**
         * Chains the thumbnails into rows of three. The first row hangs below the date title, and
         * every later row hangs below the first image of the previous row. In a row, each image
         * starts at the previous image's end and the first starts at the parent, whose id in
         * ConstraintSet is 0. Example: ids 4 and 5 sit below id 1, id 5 starts at the end of 4,
         * and ids 7 to 9 sit below id 4.
         */
        private fun layoutImages(viewHolder: ViewHolder, numberImages: Int) {
            ConstraintSet().apply {
                clone(viewHolder.dayLayout)
                var topParent = viewHolder.dateTitle.id
                var leftParent = 0
                var currentId = 1
                while (numberImages >= currentId) {
                    val line = (currentId-1) / IMAGES_PER_LINE
                    val column = (currentId-1) % IMAGES_PER_LINE
                    if (line > 0) {
                        when {
                            line == 1 -> topParent = 1
                            column == 0 -> topParent += IMAGES_PER_LINE
                        }
                        if (column == 0) {
                            leftParent = 0
                        }
                    }

                    connect(currentId, ConstraintSet.TOP, topParent, ConstraintSet.BOTTOM)
                    if (leftParent == 0) {
                        connect(currentId, ConstraintSet.START, leftParent, ConstraintSet.START)
                    } else {
                        connect(currentId, ConstraintSet.START, leftParent, ConstraintSet.END)
                    }
                    if (leftParent == 0) {
                        leftParent = line * IMAGES_PER_LINE + 1
                    } else {
                        leftParent += 1
                    }
                    currentId += 1
                }
                applyTo(viewHolder.dayLayout)
            }
        }


        /**
         * Removes the views with ids 1 to childCount - 1 and clears their entries in a cloned set.
         * layoutImages later builds its constraints from a fresh clone of the layout.
         */
        private fun resetLayout(dayLayout: ConstraintLayout) {
            val count = dayLayout.childCount - 1
            val constraintSet = ConstraintSet().apply {
                clone(dayLayout)
            }
            for (i in 1..count) {
                dayLayout.removeView(dayLayout.findViewById<ImageView>(i))
                constraintSet.clear(i)
            }
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val dayLayout = view.findViewById<ConstraintLayout>(R.id.dayItems)
            var dateTitle = view.findViewById<TextView>(R.id.dateTitle)
        }

        /**
         * The title's tag records whether the whole day was selected. A click flips it and applies
         * the result to every image of that day, and select mode then follows whether anything at
         * all is selected.
         */
        internal fun selectImagesOfDay(position: Int, view: View?) {
            listOfImagesPerDay?.let {
                val day = it[position]
                if (view != null) {
                    val clickMode = !(view.tag as Boolean)
                    view.tag = clickMode
                    day.second.forEach {imageForDay ->
                        imageForDay.selected = clickMode
                    }
                    inSelectState = isAnImageSelected()
                    galleryAdapter.notifyDataSetChanged()
                    parent.invalidateOptionsMenu()
                }
            }
        }

    }




    /**
     * Pairs an image's metadata with the bitmap that prefetching decodes and the selection flag
     * that the grid, the menu and deletion read.
     */
    data class ImageForDay(val metaData: InHomeImage, var bitmap: Bitmap? = null, var selected: Boolean = false)


    /**
     * Builds one ImageView page per entry in CacheAssistant's list and tags each page with its
     * image.
     */
    private inner class ImagePagerAdapter: PagerAdapter() {

        private val inflater by lazy { parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as  LayoutInflater }

        /**
         * Reads the cached list directly, so the count follows the list's current size.
         */
        override fun getCount(): Int = CacheAssistant.getImageList().size

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        /**
         * The fragment is passed as the height callback, so loading a page's image can size the
         * pager through computeHeight.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val slide = inflater.inflate(R.layout.slide_item, container, false) as ImageView
            val image = CacheAssistant.getImageList()[position]
            slide.tag = image
            ListAndImageLoaders.loadImageIntoView(image, slide, this@GalleryFragment)
            container.addView(slide)
            return slide
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * Finds the page's image by id in the current list, so after notifyDataSetChanged a page
         * keeps its view but may move to a new index.
         */
        override fun getItemPosition(item: Any): Int {
            val image = (item as View).tag as InHomeImage
            CacheAssistant.getImageList().forEachIndexed { index, it ->
                if (image.id == it.id) {
                    return index
                }

            }
            return POSITION_NONE // picture is no longer in the list
        }

    }

    companion object {
        // 3 images per row in gallery
        private const val IMAGES_PER_LINE = 3
        /**
         * Number of decoded bitmaps after which the list is first shown, while decoding continues.
         */
        private const val SHOW_IMAGES_TRIGGER = 25

        /**
         * Used as the thumbnail padding and, doubled, subtracted from the list width before it is
         * split into three columns.
         */
        internal val fourDpPixel = dpsToPixel(4)
        /**
         * Returns a new fragment with no arguments.
         */
        fun newInstance(): GalleryFragment {
            return GalleryFragment()
        }
    }
}
