// The host's part: plays a DVB session through the stand-in service and prints what the host recorded.
import com.npaw.analytics.video.player.VideoAdapter
import com.npaw.dvb.DVBAdapter
import com.sdt.stb.youbora.DVBPlayerService
import com.sdt.stb.youbora.DVBReadings

fun main() {
    // Per the test's tables, tunerType 0 maps to "DVB-C" and modulation 5 maps to "DVBC 256QAM".
    val service = DVBPlayerService(
        DVBReadings(
            tunerType = 0, modulation = 5, codeRate = 3, bandwidth = 3, transmitMode = 3, guardInterval = 1,
            symbolrate = 6900, frequency = 474000, onid = 8916, serviceId = 1001, tsid = 1, nid = 12,
            playerVersion = 3, signalQuality = 0.92f, signalStrength = 0.78f, signalNoiseRatio = 31.5f,
            frameRate = 25f
        )
    )
    val adapter = DVBAdapter(service)
    val videoAdapter = VideoAdapter()
    adapter.videoAdapter = videoAdapter

    service.start()
    service.joinTime()
    // Changes the quality after join, and the 1.6 s sleep gives polling time to put 0.41 into the
    // printed metrics.
    service.readings = service.readings.copy(signalQuality = 0.41f)
    Thread.sleep(1600)
    println("metrics polled while playing: ${videoAdapter.options.contentMetrics}")
    // Code 2 reports the weak-signal message.
    service.error(2)
    service.stop()
    // Detaching removes the callback and stops polling.
    adapter.unregisterListeners()

    println("adapter version ${adapter.getAdapterVersion()}")
    videoAdapter.events.forEach { println(it) }
}
