/*
 * Keeps the latest door list and in-home image list on one lazily created shared instance that the
 * companion functions read and write. cacheDoorList also copies the doors into a separate
 * companion list of video sources. The image list can be replaced, reset, or trimmed by id.
 */
package de.cytevex.tkm.util

import de.cytevex.tkm.model.DoorInfo
import de.cytevex.tkm.model.InHomeImage

class CacheAssistant {
    companion object {
        /**
         * Every companion accessor goes through this one instance, so it shares its state with
         * emptyCache, getDoorForNumber and deleteImageForId.
         */
        val instance: CacheAssistant by lazy { CacheAssistant() }
        private val videoSources = mutableListOf<DoorInfo>()

        /**
         * Returns the backing list itself with a read-only type, so a later cacheDoorList changes
         * what a held reference shows.
         */
        fun getAllVideoSources(): List<DoorInfo> {
            return videoSources
        }

        fun cacheDoorList(doorList: List<DoorInfo>) {
            instance.doorList = doorList
            // Replaces the sources with the new list; emptyCache leaves videoSources untouched.
            videoSources.clear()
            videoSources.addAll(doorList)
        }

        fun getDoorList(): List<DoorInfo> {
            return instance.doorList
        }

        @Synchronized
        fun cacheImageList(imageList: MutableList<InHomeImage>) {
            // Stores the caller's list by reference, so removals by deleteImageForId also show in
            // the caller's list.
            instance.imageList = imageList
        }

        fun getImageList(): List<InHomeImage> {
            return instance.imageList
        }

        /**
         * Lists handed out earlier by getImageList keep their old contents, because only the field
         * is swapped for a new list.
         */
        fun notifyImageListChanged() {
            // reset the cached image list
            instance.imageList = mutableListOf()
        }

        private val colonRegex: Regex = Regex(":")

        /**
         * Example: a filename of "12:30:05.jpg" becomes "12_30_05.jpg".
         */
        fun getImageName(image: InHomeImage): String {
            return image.filename.replace(colonRegex, "_")
        }
    }

    private var doorList: List<DoorInfo> = emptyList()
    private var imageList: MutableList<InHomeImage> = mutableListOf()

    fun emptyCache() {
        doorList = emptyList()
        imageList = mutableListOf()
    }

    /**
     * Scans the list in order and returns the first match; returns null for an empty list or when
     * nothing matches.
     */
    fun getDoorForNumber(number: String): DoorInfo? {
        doorList.forEach {
            if (it.number == number) {
                return it
            }
        }
        return null
    }

    /**
     * Removes only the first image with this id; if none has it, nothing changes.
     */
    fun deleteImageForId(id: Int) {
        var imageToRemove: InHomeImage? = null
        for (image in imageList) {
            if (image.id == id) {
                imageToRemove = image
                break
            }
        }
        if (imageToRemove != null) {
            imageList.remove(imageToRemove)
        }
    }
}
