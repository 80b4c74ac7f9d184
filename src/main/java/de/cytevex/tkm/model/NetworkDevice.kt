/*
 * Parses one pipe-separated device record into fields in the order name, host, subnet mask, MAC
 * address, type, serial number and firmware; absent tokens leave their field null.
 */
package de.cytevex.tkm.model

class NetworkDevice(valueString: String) {
    var name: String? = null
        private set
    var host: String? = null
        private set
    private var subNetMask: String? = null
    var macAddress: String? = null
        private set
    var type: String? = null
        private set
    private var serialNumber: String? = null
    private var firmware: String? = null

    init {
        // Trailing empty tokens are dropped, so an empty string yields no tokens and a|b| sets
        // only name and host.
        val tokens = valueString.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (tokens.isNotEmpty()) this.name = tokens[0]
        if (tokens.size > 1) this.host = tokens[1]
        if (tokens.size > 2) this.subNetMask = tokens[2]
        if (tokens.size > 3) this.macAddress = tokens[3]
        if (tokens.size > 4) this.type = tokens[4]
        if (tokens.size > 5) this.serialNumber = tokens[5]
        if (tokens.size > 6) this.firmware = tokens[6]
    }
}
