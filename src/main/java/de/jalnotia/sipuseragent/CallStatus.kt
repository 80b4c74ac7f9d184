/*
 * Replies for answerWithStatus; Trying sends nothing.
 */
package de.jalnotia.sipuseragent

enum class CallStatus {
    Trying,
    Ringing,
    OK,
    DECLINE,
}
