/*
 * Simplified invite states that TFCall maps pjsip invite states onto.
 */
package de.jalnotia.sipuseragent

enum class CallInviteState { Null, Calling, Early, Connecting, Confirmed, Disconnected }
