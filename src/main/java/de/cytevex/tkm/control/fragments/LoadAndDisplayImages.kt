package de.cytevex.tkm.control.fragments

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import logging.Level

/**
 * Fetches one picture at a time off the main thread, publishes it through the fragment's
 * newPicture and updates the container height, until the scope is cancelled. Cancellation while
 * waiting ends the loop with a debug log.
 */
internal suspend fun CoroutineScope.loadAndDisplayImages(fragment: CallControlFragment, urlString: String) {
    while (isActive) {
        val timeStampStart = System.currentTimeMillis()
        val image = fragment.newPicture
        // Only the download runs on Dispatchers.Default; the value is assigned back in the
        // caller's context.
        image.value = withContext(Dispatchers.Default) { fragment.pullOneImage(urlString) }
        fragment.computePictureContainerHeight(fragment.newPicture.value)
        // Keep roughly 67 ms between two pictures, but always yield at least 1 ms
        var timeSpan = 67L - (System.currentTimeMillis() - timeStampStart)
        // A fetch taking 50 ms waits 17 ms; one taking 80 ms gives -13, raised to 1 ms.
        if (timeSpan <= 0L)
            timeSpan = 1L

        try {
            delay(timeSpan)
        } catch (e: CancellationException) {
            fragment.log.doLogFormatted(Level.DEBUG, "Load and display images was cancelled.", null)
            break
        }
    }
}
