/*
 * Mutable data holder for ecOptions, ecTailLength and clockRate, each with a default.
 */
package de.jalnotia.sipuseragent

data class SipUserAgentOptions(
        var ecOptions: Long = 0xA3,
        var ecTailLength: Long = 40,
        var clockRate: Long = 8000
)
