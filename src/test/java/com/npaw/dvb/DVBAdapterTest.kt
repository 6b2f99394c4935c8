/*
 * Tests DVBAdapter by attaching it to the DVBPlayerService stub and a recording VideoAdapter, then
 * playing callbacks (start, joinTime, stop, error) on the service and checking the recorded events
 * or the options maps. JUnit creates a new instance for each test, so every test gets fresh
 * readings, service and videoAdapter fields. The polling tests change signalQuality after start
 * and wait until the metrics show the new value, then change it again to check that no later poll
 * lands. The RemoteException tests subclass the service so that chosen calls throw, and they
 * capture System.err to read what was logged.
 */
package com.npaw.dvb

import android.os.RemoteException
import com.npaw.analytics.video.player.VideoAdapter
import com.sdt.stb.youbora.DVBPlayerService
import com.sdt.stb.youbora.DVBReadings
import com.sdt.stb.youbora.IDVBPlayerCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class DVBAdapterTest {
    /**
     * Per the tables in codeNamesAndUnnamedCodes, tunerType 2 maps to "DVB-T" and modulation 3
     * maps to "DVBC 64QAM" (Auto, 16, 32, 64). The status and encryption fields keep their default
     * of 0.
     */
    private val readings = DVBReadings(
        tunerType = 2, modulation = 3, symbolrate = 6900, frequency = 474000, onid = 1, serviceId = 2,
        tsid = 3, nid = 4, playerVersion = 5, signalQuality = 0.9f, signalStrength = 0.8f,
        signalNoiseRatio = 30f, frameRate = 25f
    )
    private val service = DVBPlayerService(readings)
    private val videoAdapter = VideoAdapter()

    /**
     * Building the adapter registers its callback on the service, as attachRegistersCallback
     * checks. The videoAdapter is set only after construction.
     */
    private fun attach(playerService: DVBPlayerService = service) =
        DVBAdapter(playerService).also { it.videoAdapter = videoAdapter }

    /**
     * Swaps System.err for an auto-flushing buffer while block runs and returns the captured text.
     * The finally restores the real stream even when block fails an assertion.
     */
    private fun captureErr(block: () -> Unit): String {
        val err = System.err
        val out = ByteArrayOutputStream()
        System.setErr(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setErr(err)
        }
        return out.toString()
    }

    /** Starts a session and waits in a bounded loop until polling has picked up a changed reading. */
    private fun startAndAwaitPoll(playerService: DVBPlayerService = service) {
        playerService.start()
        // Start's own snapshot holds 0.9, so 0.5 can appear in the metrics only after a poll has
        // read the service again.
        playerService.readings = playerService.readings.copy(signalQuality = 0.5f)
        // The 5-second deadline makes the test fail with "no poll" instead of hanging if polling
        // never runs.
        val deadline = System.currentTimeMillis() + 5000
        while (videoAdapter.options.contentMetrics?.get("signalQuality") != 0.5f) {
            assertTrue("no poll", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Moves the reading to 0.2 and waits 1.2 s, expecting the 0.5 from the last poll to stand. Any
     * poll in that window fails the check.
     */
    private fun assertPollingStopped(playerService: DVBPlayerService = service) {
        playerService.readings = playerService.readings.copy(signalQuality = 0.2f)
        Thread.sleep(1200)
        assertEquals(0.5f, videoAdapter.options.contentMetrics?.get("signalQuality"))
    }

    @Test
    fun attachRegistersCallback() {
        attach()
        // One adapter adds exactly one callback.
        assertEquals(1, service.callbacks.size)
    }

    @Test
    fun startReportsDimensionsMetricsAndPlaybackType() {
        attach()
        service.start()
        // single() also fails if start produced more than one event.
        val start = videoAdapter.events.single()
        assertEquals("start", start.name)
        // "DVB-T" comes from tunerType 2, because the playback type was blank.
        assertEquals("DVB-T", start.playbackType)
        assertEquals("DVBC 64QAM", start.customDimensions?.get("modulation"))
        assertEquals(0.9f, start.metrics?.get("signalQuality"))
    }

    @Test
    fun joinAndStopAreReported() {
        attach()
        service.joinTime()
        service.stop()
        // The order and count of events are both checked: nothing else is reported for join or
        // stop.
        assertEquals(listOf("join", "stop"), videoAdapter.events.map { it.name })
    }

    @Test
    fun errorCodes() {
        attach()
        (listOf(0, 2, 4, 100) + (101..107) + listOf(1, 3, 999)).forEach { service.error(it) }
        val events = videoAdapter.events
        // Each code is reported as its decimal string, in the order it was fired.
        assertEquals((listOf(0, 2, 4) + (101..107) + listOf(1, 3, 999)).map { "$it" }, events.map { it.code })
        // events[1] comes from code 2.
        assertEquals("Video is unavailable due to weak TV signal or no signal.", events[1].message)
        // Codes 0, 2, 4 and 101 to 107 each get their own message.
        assertEquals(10, events.take(10).map { it.message }.distinct().size)
        events.take(3).forEach { assertNull(it.metadata) }
        // Only codes 101 to 107 carry metadata, and that metadata opens with the message followed
        // by " e.g. ".
        events.subList(3, 10).forEach { assertTrue(it.metadata!!.startsWith("${it.message} e.g. ")) }
        // Codes 1, 3 and 999 fall through to the same fallback message.
        events.takeLast(3).forEach { assertEquals("Unknown error", it.message) }
    }

    @Test
    fun pollingUpdatesMetricsUntilStop() {
        attach()
        startAndAwaitPoll()
        service.stop()
        assertPollingStopped()
    }

    @Test
    fun codeNamesAndUnnamedCodes() {
        // Each rule is a dimension key, its names indexed by code, and a builder for readings with
        // that code.
        val rules = listOf<Triple<String, List<String>, (Int) -> DVBReadings>>(
            Triple("tunerType", listOf("DVB-C", "DVB-S", "DVB-T", "DVB-T2")) { readings.copy(tunerType = it) },
            Triple("tunerStatus", listOf("Locked", "Unlocked")) { readings.copy(tunerStatus = it) },
            Triple("encryptionType", listOf("Free", "Scrambled")) { readings.copy(encryptionType = it) },
            Triple("encryptionStatus", listOf("FTA", "Encrypted")) { readings.copy(encryptionStatus = it) },
            Triple("modulation", listOf("Auto") + listOf(16, 32, 64, 128, 256).map { "DVBC ${it}QAM" }) {
                readings.copy(modulation = it)
            },
            Triple("codeRate", listOf("Auto", "1/2", "2/3", "3/4", "5/6", "6/7", "7/8")) { readings.copy(codeRate = it) },
            Triple("bandwidth", listOf("Auto", "6Mhz", "7Mhz", "8Mhz")) { readings.copy(bandwidth = it) },
            Triple("transmitMode", listOf("Auto", "2k", "4k", "8k")) { readings.copy(transmitMode = it) },
            Triple("guardInterval", listOf("Auto", "1/32", "1/16", "1/8", "1/4")) { readings.copy(guardInterval = it) }
        )
        val adapter = attach()
        for ((key, names, withCode) in rules) {
            // The range runs one past each end of the names list, so getOrNull yields null for -1
            // and for names.size, and the dimension must then be absent. For example, tunerType -1
            // and 4 expect null, and 2 expects "DVB-T".
            for (code in -1..names.size) {
                service.readings = withCode(code)
                // The assertion message "$key $code" names the failing case.
                assertEquals("$key $code", names.getOrNull(code), adapter.getCustomDimensions(null)!![key])
            }
        }
        // Entries already in the map passed in are kept next to the device readings.
        val dimensions = adapter.getCustomDimensions(mapOf("kept" to "yes"))!!
        assertEquals("yes", dimensions["kept"])
        assertEquals("474000", dimensions["frequency"])
        // Numeric readings are stored as strings: 30f becomes "30.0" through Float's toString.
        assertEquals("30.0", dimensions["signalNoiseRatio"])
        service.readings = DVBReadings(tunerType = 9)
        // onid is null here, yet the key is still present and holds the string "null".
        assertEquals("null", adapter.getCustomDimensions(null)!!["originalNetworkID"])
    }

    @Test
    fun playbackTypeKeptWhenSetFilledWhenBlank() {
        attach()
        // A non-blank playback type is left alone, and a blank one (" ") is replaced by the tuner
        // name.
        videoAdapter.options.contentPlaybackType = "VoD"
        service.start()
        videoAdapter.options.contentPlaybackType = " "
        service.start()
        assertEquals(listOf("VoD", "DVB-T"), videoAdapter.events.map { it.playbackType })
    }

    @Test
    fun writeBackGoesToTheMapItCameFrom() {
        attach()
        service.start()
        // With both option maps null, the dimensions and metrics are written into options.
        assertEquals("DVB-T", videoAdapter.options.contentCustomDimensions?.get("tunerType"))
        assertEquals(0.9f, videoAdapter.options.contentMetrics?.get("signalQuality"))

        val analytics = VideoAdapter()
        analytics.analyticsOptions.contentCustomDimensions = mapOf("a" to "b")
        analytics.analyticsOptions.contentMetrics = mapOf("c" to 1)
        // This second adapter adds a second callback to the same service, so later start calls
        // reach both video adapters.
        DVBAdapter(service).also { it.videoAdapter = analytics }
        service.start()
        // When only analyticsOptions holds maps, the results go there, options stay null and the
        // existing "a" entry survives.
        assertNull(analytics.options.contentCustomDimensions)
        assertNull(analytics.options.contentMetrics)
        assertEquals("b", analytics.analyticsOptions.contentCustomDimensions?.get("a"))
        assertEquals(0.9f, analytics.analyticsOptions.contentMetrics?.get("signalQuality"))

        videoAdapter.options.contentMetrics = mapOf("c" to 2)
        videoAdapter.analyticsOptions.contentMetrics = mapOf("c" to 3)
        service.start()
        // When both hold metrics, options wins and keeps entries not read from the device, such as
        // "c", while analyticsOptions is left untouched.
        assertEquals(2, videoAdapter.options.contentMetrics?.get("c"))
        assertEquals(mapOf("c" to 3), videoAdapter.analyticsOptions.contentMetrics)
    }

    @Test
    fun contentMetricsCopyWithFreshReadings() {
        val adapter = attach()
        val given = mapOf<String, Any>("signalQuality" to 0.1f, "other" to 1)
        // The result is a new map: the stale signalQuality 0.1 becomes the fresh 0.9, "other" is
        // kept, and strength and noise ratio are added. frameRate is not a metric.
        assertEquals(mapOf("signalQuality" to 0.9f, "other" to 1, "signalStrength" to 0.8f, "signalNoiseRatio" to 30f),
            adapter.getContentMetrics(given))
        // The map passed in is not modified.
        assertEquals(0.1f, given["signalQuality"])
        service.readings = DVBReadings()
        // With every reading null and no input map, the result is null rather than empty.
        assertNull(adapter.getContentMetrics(null))
    }

    @Test
    fun playerInfo() {
        val adapter = attach()
        assertEquals(true, adapter.isLive())
        assertEquals("DVBPlayer", adapter.getPlayerName())
        // playerVersion 5 becomes "5". With a null reading it becomes "null" rather than null.
        assertEquals("5", adapter.getPlayerVersion())
        assertEquals("7.3.9", adapter.getAdapterVersion())
        // frameRate 25f comes back as the Double 25.0.
        assertEquals(25.0, adapter.getFramesPerSecond())
        service.readings = DVBReadings()
        assertEquals("null", adapter.getPlayerVersion())
        assertNull(adapter.getFramesPerSecond())
    }

    @Test
    fun detachUnregistersCallbackAndStopsPolling() {
        val adapter = attach()
        startAndAwaitPoll()
        adapter.unregisterListeners()
        // Detaching removes the callback and also stops polling.
        assertTrue(service.callbacks.isEmpty())
        assertPollingStopped()
    }

    @Test
    fun remoteExceptionFromRegisterCallbackIsLogged() {
        val failing = object : DVBPlayerService(readings) {
            // registerCallback throws here. Because attach runs inside captureErr, any exception
            // escaping the DVBAdapter constructor would fail the test, so the error must be logged
            // instead.
            override fun registerCallback(callback: IDVBPlayerCallback) = throw RemoteException("down")
        }
        val log = captureErr { attach(failing) }
        assertTrue(log, log.contains("RemoteException: down"))
    }

    @Test
    fun remoteExceptionMidwayKeepsEarlierReadings() {
        val failing = object : DVBPlayerService(readings) {
            // Modulation, signal strength and frame rate throw.
            override fun getModulation(): Int = throw RemoteException()
            override fun getSignalStrength(): Float? = throw RemoteException()
            override fun getFrameRate(): Float? = throw RemoteException()
        }
        val adapter = attach(failing)
        captureErr {
            // Only the four dimensions read before modulation remain, so reading stops at the
            // first failure and keeps what it already had.
            assertEquals(listOf("tunerType", "tunerStatus", "encryptionType", "encryptionStatus"),
                adapter.getCustomDimensions(null)!!.keys.toList())
            // signalStrength throws before signalNoiseRatio is read, which leaves only
            // signalQuality.
            assertEquals(mapOf("signalQuality" to 0.9f), adapter.getContentMetrics(null))
        }
        // A throwing frame-rate call yields null frames per second.
        assertNull(adapter.getFramesPerSecond())
    }

    @Test
    fun remoteExceptionFromUnregisterCallbackIsLoggedAndPollingStops() {
        val failing = object : DVBPlayerService(readings) {
            // unregisterCallback throws here. The exception must be logged, and polling must still
            // stop.
            override fun unregisterCallback(callback: IDVBPlayerCallback) = throw RemoteException("gone")
        }
        val adapter = attach(failing)
        startAndAwaitPoll(failing)
        val log = captureErr { adapter.unregisterListeners() }
        assertTrue(log, log.contains("RemoteException: gone"))
        assertPollingStopped(failing)
    }
}
