package de.cytevex.tkm.model

import de.cytevex.tkm.R

/**
 * Enum with status codes
 */
enum class TKMStatusCode constructor(val value: Int) {
    RPC_SOK(0),
    RPC_EUNDEFINED(-1),
    RPC_ENOLOGIN(-2),
    RPC_EINVID(-3),
    RPC_ENOPERM(-4),
    RPC_ECONNECT(-5),
    RPC_EINVVERSION(-6),
    RPC_EINVSIGNATURE(-7),
    RPC_EINVFILE(-8),
    RPC_ESCANINCOMPLETE(-9),
    RPC_ENODATA(-10),
    RPC_ECANTEXECUTE(-11),
    RPC_EFILENOTFOUND(-12),
    RPC_EINVLOGIN(-13),
    RPC_NO_SCAN_RUNNING(-14),
    RPC_INV_CLIENT_TYPE(-15),
    RPC_INV_IMPORT_FILE(-16),
    RPC_INV_DATA(-17),
    RPC_UNAUTHORIZED_ACCESS(101),

    /**
     * These values are far from the sequential RPC range and must not collide with any server
     * code, or enumForStatusCode would resolve it to the wrong entry.
     */
    LCL_LINE_IS_BUSY(-2352396),
    RPC_ACC_IN_USE(-18),
    LCL_UNKNOWN(-22222);

    /**
     * check if the TKMStatusCode is equal to a specific value
     *
     * @param value the int value for the status code
     * @return true if the TKMStatusCode was constructed with the given value
     */
    fun isEqualToValue(value: Int): Boolean {
        return this.value == value
    }

    /**
     * check if the TKMStatusCode is equal to another TKMStatusCode
     *  @param statusCode the second TKMStatusCode to compare with
     *  @return true if the TKMStatusCode was constructed with the same value as the other TKMStatusCode
     */
    fun isEqual(statusCode: TKMStatusCode): Boolean {
        // Compares by number rather than identity; this matches identity only while every value is
        // unique.
        return this.value == statusCode.value
    }

    companion object {

        /**
         * TKM API error describing text.
         *
         * @param code the TKM API status code
         * @return the Resource-id of a String
         */
        fun getDisplayMessageForCode(code: Int): Int {
            val statusCode = TKMStatusCode.enumForStatusCode(code)
            // The default covers a null lookup (undeclared code) and every enum value without its
            // own branch below, e.g. RPC_SOK (0) or RPC_UNAUTHORIZED_ACCESS (101).
            var displayCodeResId = R.string.error_unknown
            // null and the codes without a branch keep the default.
            when (statusCode) {
                RPC_ENOLOGIN ->
                    displayCodeResId = R.string.display_rpc_enologin
                RPC_EINVSIGNATURE ->
                    displayCodeResId = R.string.display_rpc_einvsignature
                RPC_EINVLOGIN ->
                    displayCodeResId = R.string.display_rpc_einvlogin
                RPC_EINVID ->
                    displayCodeResId = R.string.display_rpc_einvid
                RPC_ENOPERM ->
                    displayCodeResId = R.string.display_rpc_enoperm
                RPC_ECONNECT ->
                    displayCodeResId = R.string.display_rpc_econnect
                RPC_EFILENOTFOUND ->
                    displayCodeResId = R.string.display_rpc_efilenotfound
                RPC_INV_CLIENT_TYPE ->
                    displayCodeResId = R.string.display_rpc_inv_client_type
                LCL_LINE_IS_BUSY ->
                    displayCodeResId = R.string.display_llc_line_is_busy
                RPC_ACC_IN_USE ->
                    displayCodeResId = R.string.display_rpc_account_in_use
                else -> {}
            }
            return displayCodeResId
        }

        /**
         * Attempts to return the enum for status code.
         *
         * @param code the code to try to find the enum
         * @return the enum value or null if not found
         */
        fun enumForStatusCode(code: Int): TKMStatusCode? {
            // Linear scan in declaration order that returns the first match, so codes must stay
            // unique; any code not declared here yields null.
            for (value in values()) {
                if (value.isEqualToValue(code)) {
                    return value
                }
            }
            return null
        }
    }
}
