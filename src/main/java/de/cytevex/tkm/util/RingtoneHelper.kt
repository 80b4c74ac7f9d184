/*
 * Resolves the user's chosen ringtone from shared preferences into a RingtoneInfo and an
 * android.resource URI. getSelectedRingtoneUri builds on getSelectedRingtoneInfo, which matches
 * the stored file name against the list from RingtoneFragment.
 */
package de.cytevex.tkm.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.fragments.RingtoneFragment
import de.tw.kotlinutils.string

object RingtoneHelper {
    fun getSelectedRingtoneUri(longRing: Boolean = false): Uri {
        val rtInfo: RingtoneFragment.RingtoneInfo = getSelectedRingtoneInfo(longRing)
        val uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + TKMApp.appContext.packageName + "/" + rtInfo.resourceId)
        return uri
    }

    fun getSelectedRingtoneInfo(longRing: Boolean = false): RingtoneFragment.RingtoneInfo {
        val preferences by lazy { TKMApp.appContext.getSharedPreferences(TKMConstants.kPrefBundleName, Context.MODE_PRIVATE) }

        val selectedRingtone by preferences.string(null, TKMConstants.kPrefCurrentRingtone)
        // Long-ring entries are matched with a leading underscore on the stored name, so bell
        // becomes _bell.
        val prefFileName = if (longRing) "_" + selectedRingtone else selectedRingtone

        val ringtones = RingtoneFragment.getRingtones(TKMApp.appContext, longRing)
        // Falls back to the first entry when nothing is stored or no file name matches, so the
        // list must hold at least one element.
        var rtInfo = ringtones[0]
        if (prefFileName != null) {
            for (ringtone in ringtones) {
                if (prefFileName.equals(ringtone.fileName)) {
                    rtInfo = ringtone
                    break
                }
            }
        }
        return rtInfo
    }
}
