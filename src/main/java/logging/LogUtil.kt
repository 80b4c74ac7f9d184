/*
 * Builds log file names and copies files into zip archives. createLogFileName joins the app name
 * from resources, the prefix, an optional locale date and an optional HH-mm-ss time, then the
 * extension. With both flags, prefix "Android" and extension "log", the result is the app name,
 * "Android-", the date, "-", the time and ".log".
 */
package logging

import de.cytevex.sg.R
import de.cytevex.tkm.TKMApp
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object LogUtil {
    private val timeFormat = SimpleDateFormat("HH-mm-ss")

    fun createLogFileName(prefix: String, withDate: Boolean, withTime: Boolean, fileExtension: String): String {
        val appName: String = TKMApp.appContext.getString(R.string.app_name)
        var name = appName + prefix
        val now = Date()
        if (withDate) {
            name += "-" + DateFormat.getDateInstance().format(now)
        }
        if (withTime) {
            name += "-" + timeFormat.format(now)
        }
        name += "." + fileExtension

        return name
    }

    @Throws(FileNotFoundException::class, IOException::class)
    fun addToZipFile(directory: File, fileName: String, zos: ZipOutputStream) {
        val file = File(directory, fileName)

        // The stream opens before the entry is added, so a missing file throws before the zip gets
        // an entry. The zip stream is left open for the caller.
        val fis = file.inputStream()
        zos.putNextEntry(ZipEntry(fileName))

        fis.use {
            it.copyTo(zos)
        }
        zos.closeEntry()
    }
}
