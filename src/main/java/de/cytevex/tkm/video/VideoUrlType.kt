/*
 * Integer codes for kinds of video URL: streams, single frames, and templates of each.
 */
package de.cytevex.tkm.video

object VideoUrlType {
    const val STREAM = 3
    const val SINGLE_FRAME = 4

    const val STREAM_TEMPLATE = 6
    const val SINGLE_FRAME_TEMPLATE = 7
}
