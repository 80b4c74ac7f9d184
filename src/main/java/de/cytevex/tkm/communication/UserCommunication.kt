/*
 * Downloads a JSON dialog definition for the current language and environment and maps it onto
 * UserDialog with Gson. The fetch and the parse both run on Dispatchers.Default, and any network
 * or parse exception reaches the caller.
 */
package de.cytevex.tkm.communication

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserCommunication {
    private val parser: JsonParser = JsonParser()
    private var environment = "live"

    data class UserDialog(val message: String, val title: String, val id: Int, val buttons: List<Button>)
    data class Button(val url: String?, val title: String?)
    suspend fun loadUserCommunicationFile(): UserDialog {
        return withContext(Dispatchers.Default) {
            val lang = TKMApp.appContext.getString(R.string.locale_for_json_webservice_call)
            // The language part comes from a string resource, so each app locale fetches its own
            // file.
            val url = URL("https://app-notify.example/${APP_IDENTIFIER}/${environment}/${lang}.json")
            // readBytes blocks until the whole body has been read, and Kotlin's String(ByteArray)
            // decodes it as UTF-8.
            val content = String(url.readBytes())
            val json = parser.parse(content)

            createDialogFromJson(json)
        }
    }

    private fun createDialogFromJson(json: JsonElement): UserDialog {
        return Gson().fromJson(json, UserDialog::class.java)
    }

    companion object {
        const val APP_IDENTIFIER = "sg-android"
    }
}
