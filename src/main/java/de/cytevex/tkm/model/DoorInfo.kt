/*
 * Mutable holder for a door's number, name, id, and video and audio capability flags.
 */
package de.cytevex.tkm.model

data class DoorInfo(
    var number: String? = null,
    var name: String? = null,
    var id: String? = null,
    var hasVideo: Boolean = false,
    var hasAudio: Boolean = false
)
