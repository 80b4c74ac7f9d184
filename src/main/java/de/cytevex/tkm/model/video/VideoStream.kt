package de.cytevex.tkm.model.video

/**
 * DTO class representing a video stream within the app
 */
data class VideoStream(
        //URI for video stream to open
        var videoUri: String,
        //indicator which type of video will be played
        var streamType: VideoStreamType
)
