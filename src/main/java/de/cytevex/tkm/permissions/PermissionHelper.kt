/*
 * Checks runtime permissions, persists whether each permission was already requested, and opens
 * this app's system settings page. Below Android M, permissions are granted at install time, so
 * every check reports true. The asked flags are stored through InHomeDataManager and read back
 * with wasAsked.
 */
package de.cytevex.tkm.permissions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.webservice.InHomeDataManager

object PermissionHelper {
    const val USE_MICROPHONE = 0x2A

    private val usesRuntimePermissions: Boolean
        get() = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

    fun hasPermission(permission: String): Boolean {
        return if (!usesRuntimePermissions) true else
            ContextCompat.checkSelfPermission(TKMApp.appContext, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun hasPermissions(vararg permissions: String): Boolean {
        // An empty argument list yields true, because all is true on an empty array.
        return if (!usesRuntimePermissions) true else
            permissions.all { hasPermission(it) }
    }

    /**
     * The flag is stored per permission string, so calling setAsked again for the same permission
     * overwrites the earlier value.
     */
    fun setAsked(permission: String, wasAsked: Boolean) {
        InHomeDataManager.instance.setPermissionWasAsked(permission, wasAsked)
    }

    fun wasAsked(permission: String): Boolean {
        return InHomeDataManager.instance.getPermissionWasAsked(permission)
    }

    fun startSGSettingsActivity(activity: Activity) {
        // This opens the app details screen for this package, where the user can grant permissions
        // by hand.
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + TKMApp.appContext.packageName)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        activity.startActivity(intent)
    }
}
