/*
 * Names the SIP transports; each one renders as a URI parameter such as ';transport=UDP'.
 */
package de.jalnotia.sipuseragent

enum class TransportType {
    TCP,
    UDP,
    TLS;

    fun toFormattedString(): String {
        return ";transport=" + this
    }
}
