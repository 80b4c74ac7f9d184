package de.cytevex.tkm.model.video

/**
 * Type of video streams available in TKM
 */
enum class VideoStreamType {
    //Single images pulled from TKM
    IMAGE_PULL,
    //Stream of images
    IMAGE_STREAM,
    //H.264 video stream
    H264_STREAM
}
