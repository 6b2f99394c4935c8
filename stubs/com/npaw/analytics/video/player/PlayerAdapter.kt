// Stand-in for the video-analytics SDK (its maker's, served by no registry): the player adapter base
// class and the host's video adapter it reports to, which records each event as the host would send it.
package com.npaw.analytics.video.player

import java.util.Collections

abstract class PlayerAdapter<T>(player: T) {
    /** The host's video adapter this player adapter is attached to; null until attached. */
    var videoAdapter: VideoAdapter? = null

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    open fun isLive(): Boolean? = null

    open fun getPlayerName(): String? = null

    open fun getPlayerVersion(): String? = null

    open fun getFramesPerSecond(): Double? = null

    fun fireStart() = videoAdapter?.report(this, "start")

    fun fireJoin() = videoAdapter?.report(this, "join")

    fun fireStop() = videoAdapter?.report(this, "stop")

    fun fireError(code: String, message: String, metadata: String? = null) =
        videoAdapter?.report(this, "error", code, message, metadata)
}

open class AnalyticsOptions {
    @Volatile var contentMetrics: Map<String, Any>? = null
    @Volatile var contentCustomDimensions: Map<String, Any>? = null
}

class VideoOptions : AnalyticsOptions() {
    @Volatile var contentPlaybackType: String? = null
}

data class Event(
    val name: String, val code: String?, val message: String?, val metadata: String?,
    val playerName: String?, val playerVersion: String?, val live: Boolean?, val framesPerSecond: Double?,
    val playbackType: String?, val customDimensions: Map<String, Any>?, val metrics: Map<String, Any>?
)

class VideoAdapter {
    val options = VideoOptions()
    val analyticsOptions = AnalyticsOptions()
    val events: MutableList<Event> = Collections.synchronizedList(mutableListOf())

    fun report(
        adapter: PlayerAdapter<*>, name: String,
        code: String? = null, message: String? = null, metadata: String? = null
    ) {
        events += Event(
            name, code, message, metadata,
            adapter.getPlayerName(), adapter.getPlayerVersion(), adapter.isLive(), adapter.getFramesPerSecond(),
            options.contentPlaybackType,
            options.contentCustomDimensions ?: analyticsOptions.contentCustomDimensions,
            options.contentMetrics ?: analyticsOptions.contentMetrics
        )
    }
}
