/*
 * An exception that carries a status code, an Int display message and an error-type tag, all taken
 * from one raw code. Its message contains the description and the enum resolved from that code. An
 * optional string callback can be attached. Codes that do not resolve fall back to LCL_UNKNOWN for
 * statusCode.
 */
package de.cytevex.tkm.model

import de.cytevex.tkm.util.IServiceCallback

class Error constructor(
    value: Int,
    description: String = "",
) : Exception("Error: $description (${TKMStatusCode.enumForStatusCode(
        value)})") {

    var statusCode: TKMStatusCode = TKMStatusCode.enumForStatusCode(value) ?: TKMStatusCode.LCL_UNKNOWN
    val displayMessage: Int = TKMStatusCode.getDisplayMessageForCode(value)
    var serviceCallback: IServiceCallback<String>? = null
    var errorType = ErrorType.NONE

    val isInternalError: Boolean
        get() = errorType == ErrorType.INTERNAL
    val isExternalError: Boolean
        get() = errorType == ErrorType.EXTERNAL

    fun isError(): Boolean {
        // It counts as an error when the status is not RPC_SOK, or when any type other than NONE
        // is set. Identity comparison is enough here because both are enum constants.
        return statusCode !== TKMStatusCode.RPC_SOK || errorType !== ErrorType.NONE
    }

    enum class ErrorType {
        NONE,
        INTERNAL,
        EXTERNAL,
        VOLLEY
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
