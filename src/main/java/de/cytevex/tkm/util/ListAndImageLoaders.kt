/*
 * Fetches door pictures and their list from InHomeDataManager and keeps a file cache of pictures
 * in a subfolder of the app cache directory. Each callback-based server call is wrapped in
 * suspendCoroutine, so the suspend function resumes once with the result, or with null or false on
 * error. loadImageListSync and loadImageIntoView launch on the main dispatcher, do the work on
 * Dispatchers.Default, and then hand the result to GlobalRepo.imageListLoaded or to an ImageView.
 * The imageListLoading flag and nextPruneTime are shared state that throttle list refreshes and
 * cache cleanup.
 */
package de.cytevex.tkm.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.model.InHomeImage
import de.cytevex.tkm.model.ResponseObject
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.webservice.InHomeDataManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logging.Level

object ListAndImageLoaders
{
    // Lets the caller size a view from the bitmap before it is shown; it receives null when
    // loading failed.
    interface ComputeHeightCallback
    {
        fun computeHeight(bitmap: Bitmap?): Unit
    }

    // Can only be changed inside this object; it stays true from the start of a list refresh until
    // the list is published and pruning has finished.
    var imageListLoading: Boolean = false
        private set

    private val log = TKMApp.logger.getLoggerKt(this::class.java)

    private const val IMAGE_SUB_DIR = "door_images"
    // The folder is created lazily by loadImageCacheServer when it is missing.
    val cacheDir: File = File(TKMApp.appContext.cacheDir, IMAGE_SUB_DIR)

    // Looks in the cache first and decodes an existing file directly; otherwise it downloads the
    // picture, writes it as JPEG at quality 80 and resumes with it. With smallVersion the fresh
    // download is read back from the written file, so the caller gets the same downsampled bitmap
    // a cache hit would give.
    suspend fun loadImageCacheServer(picture: InHomeImage, smallVersion: Boolean = false): Bitmap? =
            suspendCoroutine { cont ->
                val cachedFile = File(cacheDir, CacheAssistant.getImageName(picture))
                // The directory must exist before createNewFile runs in the success callback.
                if (!cacheDir.isDirectory)
                {
                    cacheDir.mkdirs()
                }

                // found image in cache?
                if (cachedFile.exists())
                {
                    val bitmap = readBitmapFromFile(cachedFile, smallVersion)
                    cont.resume(bitmap)
                }
                else
                {
                    log.doLogFormatted(Level.DEBUG, "Load bitmap from server: " + picture.name + ", id: " + picture.id)

                    InHomeDataManager.instance.loadImage(picture, object : IServiceCallback<Bitmap>
                    {
                        override fun onSuccess(obj: ResponseObject<Bitmap>)
                        {
                            // cache image file
                            cachedFile.createNewFile()
                            val fileOutput = FileOutputStream(cachedFile)
                            obj.resultObject?.compress(Bitmap.CompressFormat.JPEG, 80, fileOutput)
                            fileOutput.flush()
                            fileOutput.close()

                            log.doLogFormatted(Level.DEBUG, "Got bitmap from server and cached it in: " + cachedFile.absolutePath)


                            if (smallVersion)
                            {
                                // read from cache with small bitmap version
                                val bitmap = readBitmapFromFile(cachedFile, smallVersion)
                                cont.resume(bitmap)
                            }
                            else
                            {
                                // The full version skips re-decoding and returns the server bitmap
                                // as it is.
                                cont.resume(obj.resultObject)
                            }
                            // an answer without a bitmap leaves no empty file in the cache
                            if (obj.resultObject == null) cachedFile.delete()
                        }

                        override fun onError(obj: ResponseObject<Bitmap>): Boolean
                        {
                            log.doLogFormatted(Level.ERROR, "Error reading door picture from server.")
                            // The caller sees a server error as null, just like a failed decode.
                            cont.resume(null)
                            return true
                        }
                    })
                }
            }

    /**
     *
     * @param cachedFile the file to read the data from
     * @param smallVersion whether to use a small version of the bitmap or not. Small version is a version with reduced
     * resolution
     * @return the bitmap read from the file or null when decoding failed.
     */
    internal fun readBitmapFromFile(cachedFile: File, smallVersion: Boolean): Bitmap?
    {
        // The stream is opened outside try, so a missing file throws to the caller instead of
        // returning null; the finally block closes it whatever the decode outcome.
        val stream = FileInputStream(cachedFile)
        val options: BitmapFactory.Options = BitmapFactory.Options()
        if (smallVersion)
        {
            // A sample size of 4 keeps every fourth pixel per dimension, e.g. 1600x1200 decodes to
            // 400x300, about one sixteenth of the memory.
            options.inSampleSize = 4
        }
        try
        {
            return BitmapFactory.decodeStream(stream, null, options)
        }
        catch (ex: Exception)
        {
            log.doLogFormatted(Level.ERROR, "Error while reading bitmap file: " + ex.message)
            return null
        }
        finally
        {
            stream.close()
        }
    }

    suspend fun loadImageList(): List<InHomeImage>? =
            suspendCoroutine { cont ->
                InHomeDataManager.instance.loadImageList(object : IServiceCallback<List<InHomeImage>>
                {
                    override fun onSuccess(obj: ResponseObject<List<InHomeImage>>)
                    {
                        // A null result becomes an empty list, so success always resumes with a
                        // non-null list.
                        val imageList: List<InHomeImage> = obj.resultObject ?: ArrayList()
                        // The comparator compares the second date to the first, giving newest
                        // first.
                        val sortedList = imageList.sortedWith(Comparator { image: InHomeImage, image1: InHomeImage ->
                            image1.date.compareTo(image.date)
                        })

                        log.doLogFormatted(Level.DEBUG, "Loaded " + sortedList.size + " picture items")

                        cont.resume(sortedList)
                    }

                    override fun onError(obj: ResponseObject<List<InHomeImage>>): Boolean
                    {
                        log.doLogFormatted(Level.ERROR, "Error reading image list from server.")
                        cont.resume(null)
                        return true
                    }
                })

            }

    // Returns at once; the loading runs in a coroutine.
    fun loadImageListSync()
    {
        log.doLogFormatted(Level.DEBUG, "Image list loading is active: " + imageListLoading)
        if (imageListLoading)
        {
            // no refresh when already loading
            return
        }
        imageListLoading = true

        GlobalScope.launch(Dispatchers.Main) {
            // Resolves to null on a server error, and null is then published as it is.
            val list = withContext(Dispatchers.Default) { loadImageList() }

            GlobalRepo.imageListLoaded.value = list

            // Pruning runs after the new list is published, and is throttled by pruneImageCache
            // itself.
            withContext(Dispatchers.Default) { pruneImageCache() }

            imageListLoading = false

        }
    }

    fun loadImageIntoView(picture: InHomeImage, view: ImageView, computeHeightCallback: ComputeHeightCallback)
    {
        GlobalScope.launch(Dispatchers.Main) {
            // Always loads the full-size version; the height callback runs before setImageBitmap,
            // so the view can be sized first.
            val localBitmap = withContext(Dispatchers.Default) { loadImageCacheServer(picture) }
            computeHeightCallback.computeHeight(localBitmap)
            view.setImageBitmap(localBitmap)
        }
    }

    // On success it removes both the CacheAssistant entry for the id and the local cached file,
    // then resumes true; on error it resumes false.
    suspend fun deleteImage(image: InHomeImage): Boolean = suspendCoroutine { cont ->
        InHomeDataManager.instance.deleteImage(image, object : IServiceCallback<Int>
        {
            override fun onSuccess(obj: ResponseObject<Int>)
            {
                // remove cached file
                CacheAssistant.instance.deleteImageForId(image.id)

                val localCachedFile = File(cacheDir, CacheAssistant.getImageName(image))
                localCachedFile.delete()

                cont.resume(true)
            }

            override fun onError(obj: ResponseObject<Int>): Boolean
            {
                log.doLogFormatted(Level.DEBUG, "Error while deleting images: " + obj.error.statusCode)
                cont.resume(false)
                return true
            }
        })
    }

    // 60 * 60 * 1000 * 3 = 10,800,000 milliseconds.
    private val THREE_HOURS = (60 * 60 * 1000 * 3).toLong()
    private var nextPruneTime: Long = 0

    // Runs at most once per three hours: nextPruneTime is set before scanning, so after a run at
    // time t, calls until t + 10,800,000 return true at once. It returns true in both branches.
    suspend fun pruneImageCache(): Boolean
    {
        if (nextPruneTime > System.currentTimeMillis())
        {
            return true
        }
        else
        {
            nextPruneTime = System.currentTimeMillis() + THREE_HOURS

            log.doLogFormatted(Level.INFO, "Run image cache cleanup")
            // Only names ending in .png, checked case-insensitively, are candidates; listFiles
            // gives null if the directory is missing or unreadable, and the safe call skips that
            // case.
            val pngFiles = cacheDir.listFiles { file -> file.name.lowercase().endsWith(".png") }
            pngFiles?.apply {
                for (localFile in pngFiles)
                {
                    val name = localFile.name
                    if (!isNameInImageList(name))
                    {
                        localFile.delete()
                    }
                }
            }
            return true
        }
    }

    // Linear scan that compares the file name with the name of each entry from
    // CacheAssistant.getImageList(); it logs the removal when no entry matches.
    private fun isNameInImageList(name: String): Boolean
    {
        for (image in CacheAssistant.getImageList())
        {
            if ((name == CacheAssistant.getImageName(image)))
            {
                return true
            }
        }
        log.doLogFormatted(Level.DEBUG, "Remove image file from cache: $name")
        return false
    }

}
