/*
 * Wraps a server reply whose result object carries a statusCode and, on success, a payload mapped
 * into resultObject. The class-based parse chooses how to read the payload from the target class,
 * while the TypeReference-based parse handles generic types and falls back to an empty ArrayList
 * on failure. Both record statusCode, set error for unaccepted codes and return the same instance,
 * so a call can be chained after construction.
 */
package de.cytevex.tkm.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import de.cytevex.tkm.TKMApp
import java.io.IOException
import logging.Level
import org.json.JSONException
import org.json.JSONObject

/**
 * Response Object
 *
 * Use this class to parse cascade connection responses.
 *
 * @param T The output type.
 */
class ResponseObject<T> {
    var resultObject: T? = null
    private var objType: Class<T>? = null
    private var refType: TypeReference<T>? = null
    var correspondingObj: Any? = null
    var error = Error(0)
    var statusCode: Int = 0
    private val log = TKMApp.logger.getLoggerKt(this::class.java)

    constructor() {}

    constructor(obj: T) {
        this.resultObject = obj
    }



    /**
     * Parses the response to the target type using object mapper.
     *
     * @param response      JSONObject result.
     * @param objectPath    The key path to search within the JSONObject (result).
     * @return              `self`
     */
    fun parse(response: JSONObject, clazz: Class<T>, objectPath: String?): ResponseObject<T> {
        // Kept in a local because it is reused as the error detail for unhandled status codes.
        val logMessage = "< $objectPath : $response"
        log.doLogFormatted(Level.DEBUG, logMessage, null)

        try {
            // A missing result object or statusCode throws JSONException, which is caught below
            // and leaves resultObject unchanged.
            val result = response.get(kKeyNameResult) as JSONObject
            statusCode = result.getInt(kKeyNameStatusCode)

            objType = clazz

            if (TKMStatusCode.RPC_SOK.isEqualToValue(statusCode)) {
                val mapper = ObjectMapper()
                // A null objectPath maps the whole result onto clazz; String reads the text at the
                // key; InHomeConfiguration maps the whole result, ignoring objectPath; Bitmap
                // decodes the Base64 text at the key; any other class maps the value at the key.
                if (objectPath == null) {
                    resultObject = mapper.readValue(result.toString(), clazz)
                } else if (clazz == String::class.java) {
                    @Suppress("UNCHECKED_CAST")
                    resultObject = result.getString(objectPath) as T
                } else if (clazz == InHomeConfiguration::class.java) {
                    @Suppress("UNCHECKED_CAST")
                    resultObject = mapper.readValue(result.toString(), InHomeConfiguration::class.java) as T
                } else if (clazz == Bitmap::class.java){
                    // BitmapFactory returns null when the bytes are not an image, so resultObject
                    // can end up null.
                    val imageBytes = Base64.decode(result.getString(objectPath), Base64.DEFAULT)
                    @Suppress("UNCHECKED_CAST")
                    resultObject = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) as T
                } else {
                    resultObject = mapper.readValue(result.get(objectPath).toString(), clazz)
                }
            } else if (TKMStatusCode.RPC_ENODATA.isEqualToValue(statusCode)) {
                // A fixed message string becomes the result whatever T was requested.
                @Suppress("UNCHECKED_CAST")
                resultObject = "Error: No data to delete from server." as T
            } else if (TKMStatusCode.RPC_UNAUTHORIZED_ACCESS.isEqualToValue(statusCode)) {
                // Only String targets read the key here; for other classes resultObject stays as
                // it was and error is not set.
                if (clazz == String::class.java) {
                    @Suppress("UNCHECKED_CAST")
                    resultObject = result.getString(objectPath) as T
                }
            } else {
                error = Error(statusCode, logMessage)
            }

        } catch (e: JSONException) {
           // Failures are only logged at debug level, and the method still returns this with error
           // unchanged.
           log.doLogFormatted(Level.DEBUG, e.message.toString(), null)
        } catch (e: JsonParseException) {
            log.doLogFormatted(Level.DEBUG, e.message.toString(), null)
        } catch (e: JsonMappingException) {
            log.doLogFormatted(Level.DEBUG, e.message.toString(), null)
        } catch (e: IOException) {
            log.doLogFormatted(Level.DEBUG, e.message.toString(), null)
        }

        return this
    }

    /**
     * Parses the response to the target type using object mapper.
     *
     * @param response      JSONObject result.
     * @param typeReference The target type reference.
     * @param objectPath    The key path to search within the JSONObject (result).
     * @return              `self`
     */
    fun parse(response: JSONObject, typeReference: TypeReference<T>, objectPath: String?): ResponseObject<T> {
        log.doLogFormatted(Level.DEBUG, response.toString(), null)
        try {
            val result = response.get(kKeyNameResult) as JSONObject
            statusCode = result.getInt(kKeyNameStatusCode)

            refType = typeReference

            if (TKMStatusCode.RPC_SOK.isEqualToValue(statusCode)) {
                val mapper = ObjectMapper()
                // objectPath names the key whose value is mapped through the TypeReference.
                resultObject = mapper.readValue(result.get(objectPath).toString(), typeReference)
            } else {
                // Other codes keep only the status in error, without a message, and set an empty
                // ArrayList so the result is an empty list rather than null.
                error = Error(statusCode)
                @Suppress("UNCHECKED_CAST")
                resultObject = ArrayList<T>() as T
            }

        } catch (e: JSONException) {
            // Any parse failure also yields an empty ArrayList, with nothing logged.
            @Suppress("UNCHECKED_CAST")
            resultObject = ArrayList<T>() as T
        } catch (e: JsonParseException) {
            @Suppress("UNCHECKED_CAST")
            resultObject = ArrayList<T>() as T
        } catch (e: JsonMappingException) {
            @Suppress("UNCHECKED_CAST")
            resultObject = ArrayList<T>() as T
        } catch (e: IOException) {
            @Suppress("UNCHECKED_CAST")
            resultObject = ArrayList<T>() as T
        }

        return this
    }

    companion object {
        /**
         * Key names for the result wrapper and its status code, read by both parse methods.
         */
        private val kKeyNameResult = "result"
        private val kKeyNameStatusCode = "statusCode"
    }

}
