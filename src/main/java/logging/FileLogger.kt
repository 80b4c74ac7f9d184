/*
 * Writes timestamped entries into rotating files in a logs folder under the app's files directory.
 * Each append goes through getCurrentLogFile, which on first use picks today's newest file. It
 * starts a background switch to a fresh file once the current one passes 1 MiB, and deletes the
 * oldest file when more than five exist. The current name and the rotation flag live in the
 * companion, so all instances share them.
 */
package logging

import android.util.Log
import de.cytevex.tkm.TKMApp
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FileLogger : LoggerAppender {
    companion object {
        private const val MAX_MESSAGES_LENGTH = 1000
        private val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
        private const val MAX_FILE_SIZE_IN_BYTES = 1048576
        private const val MAX_NUMBER_OF_FILES = 5
        @Volatile private var newestFileName: String? = null
        @Volatile private var newFileCreationInProgress: Boolean = false
    }


    private val logsDir: File by lazy {
        File(TKMApp.appContext.filesDir, "logs").apply {
            if (!exists()) {
                mkdir()
            }
        }
    }

    override fun append(name: String, level: Level, message: String, throwable: Throwable?) {
        val file = getCurrentLogFile()
        var messageToWrite = "${timeFormat.format(System.currentTimeMillis())} "

        messageToWrite += if (throwable == null) {
            message
        } else {
            message + "\n" + Log.getStackTraceString(throwable)
        }

        // Entries of 1000 or more characters are cut to 999, so a 1200-character entry keeps its
        // first 999 and may lose its stack trace tail.
        if (messageToWrite.length >= MAX_MESSAGES_LENGTH) {
            messageToWrite = messageToWrite.substring(0, MAX_MESSAGES_LENGTH - 1)
        }
        file.appendText(messageToWrite + "\n")
    }

    private fun getCurrentLogFile(): File {
        if (newestFileName == null) {
            newestFileName = initFilename()
        }

        // The file is looked up by name in the folder on every call, so a file removed from disk
        // falls through to createNewLogfile.
        newestFileName?.let { fileName ->
            val file = getFileByName(fileName)
            if (file != null) {
                // Rotation runs in a coroutine, so this call still returns the oversized file.
                // Writes move to the new file only once newestFileName is set there, and the flag
                // stops a second launch while one is pending.
                if (file.length() > MAX_FILE_SIZE_IN_BYTES && !newFileCreationInProgress) {
                    newFileCreationInProgress = true
                    GlobalScope.launch {
                        val name = LogUtil.createLogFileName("Android", true, true, "log")
                        val logFile = File(logsDir, name)
                        logFile.createNewFile()
                        newestFileName = name
                        newFileCreationInProgress = false
                    }
                }
                // At most one file, the one with the oldest modification time, is removed per
                // call.
                deleteOldestFileIfCountExceeded()
                return file
            }
        }
        return createNewLogfile()
    }

    private fun initFilename(): String {
        val files = logsDir.listFiles()
        return (if (files.isEmpty()) {
            createNewLogfile()
        } else {
            // Files from today are recognised by the date text that createLogFileName puts into
            // each name.
            getNewestFileOfToday(files) ?: createNewLogfile()
        }).name
    }

    private fun getFileByName(fileName: String?) = logsDir.listFiles().filter { it.name == fileName }.firstOrNull()

    private fun deleteOldestFileIfCountExceeded() {
        val files = logsDir.listFiles()
        // the zip folder of the log screen is no log file
        if (files.count { !it.isDirectory } > MAX_NUMBER_OF_FILES) {
            getOldestFile(files)?.delete()
        }
    }

    private fun createNewLogfile(): File {
        val name = LogUtil.createLogFileName("Android", true, true, "log")
        newestFileName = name
        return File(logsDir, name).apply {
            // Names only go down to seconds, so two creations within the same second reuse the
            // existing file.
            if (exists().not()) {
                createNewFile()
            }
        }
    }

    private fun getNewestFileOfToday(files: Array<File>): File? =
            files.filter { it.isDirectory.not() }
                    .filter { it.name.contains(todayAsString()) } // compare with current date
                    .maxByOrNull { it.lastModified() } // get newest file

    private fun getOldestFile(files: Array<File>): File? =
            files.filter { it.isDirectory.not() }
                    .minByOrNull { it.lastModified() } // get oldest file

    fun getLogMessagesForDisplay(): List<String> =
            synchronized(this) { getCurrentLogFile().useLines { it.toMutableList().asReversed() } }

    private fun todayAsString(): String = DateFormat.getDateInstance().format(Date())

}
