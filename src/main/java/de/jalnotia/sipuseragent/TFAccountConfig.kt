/*
 * pjsua2 AccountConfig extended with transport type, account uuid and an optional server URL.
 */
package de.jalnotia.sipuseragent

import org.pjsip.pjsua2.AccountConfig

class TFAccountConfig(
        val transportType: TransportType,
        var accountUuid: String
) : AccountConfig() {

    var serverUrlWithPort: String? = null

}
