/*
 * Reports a DVB player service to the analytics layer as a player adapter that is always live,
 * turning the service's callback events into analytics start, join, stop and error events. At
 * construction it registers a binder callback with the service and creates a timer that refreshes
 * signal metrics while content plays. Before each start it merges tuner, encryption and signal
 * readings into the custom-dimension and metric maps of the video adapter's options or analytics
 * options. All service reads are remote calls that can throw RemoteException, and most of them are
 * made inside try blocks.
 */
package com.npaw.dvb

import android.os.RemoteException
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.Timer
import com.npaw.shared.extensions.Log
import com.sdt.stb.youbora.IDVBPlayer
import com.sdt.stb.youbora.IDVBPlayerCallback

open class DVBAdapter(private val playerService: IDVBPlayer) : PlayerAdapter<IDVBPlayer>(playerService) {

    /**
     * Assigned only in registerListeners, after registerCallback succeeds, so it stays null if
     * registration threw. It is started on onStart and stopped on onStop and in
     * unregisterListeners.
     */
    private var metricsTimer: Timer? = null

    /**
     * Receives the service's playback events and forwards each one to the matching fire method of
     * the adapter.
     */
    private val playerCallback: IDVBPlayerCallback = object : IDVBPlayerCallback.Stub() {
        override fun onStart() {
            Log.analytics.debug("IDVBPlayerCallback.onStart")
            // Dimensions and metrics are refreshed before fireStart so the start event is sent
            // with current tuner and signal values.
            refreshContentCustomDimensions()
            refreshContentMetrics()

            // A playback type the integrator has already set is kept; otherwise the tuner name is
            // used, and an unknown tuner code leaves it null.
            if (videoAdapter?.options?.contentPlaybackType.isNullOrBlank()) {
                videoAdapter?.options?.contentPlaybackType = getTunerType()
            }

            fireStart()

            // With a null timer, for example after a failed registration, metrics are only updated
            // at start and not periodically.
            metricsTimer?.start()
        }

        override fun onJoinTime() {
            Log.analytics.debug("IDVBPlayerCallback.onJoinTime")
            fireJoin()
        }

        override fun onStop() {
            Log.analytics.debug("IDVBPlayerCallback.onStop")
            fireStop()

            metricsTimer?.stop()
        }

        override fun onError(error: Int) {
            Log.analytics.debug("IDVBPlayerCallback.onError - Type: $error")
            // Maps the service's numeric code to an error code string and message; for example 2
            // fires code "2" with the weak-signal message. Codes 101 to 107 also pass a longer
            // third text, 100 fires nothing, and any unlisted code fires "Unknown error".
            when (error) {
                0 -> fireError(
                    "$error", "Video is unavailable due to an unspecified error."
                )

                2 -> fireError(
                    "$error", "Video is unavailable due to weak TV signal or no signal."
                )

                4 -> fireError(
                    "$error", "Video is unavailable because the current TV program is audio-only."
                )

                // No error reported for this code
                100 -> {
                }

                101 -> fireError(
                    "$error", "The related key(s) is expired.",
                    "The related key(s) is expired. e.g. the access to content is denied because the validity period is in the past."
                )

                102 -> fireError(
                    "$error", "The related key(s) validity period has not started.",
                    "The related key(s) validity period has not started. e.g. the access to content is denied because the validity period is in the future and has not begun."
                )

                103 -> fireError(
                    "$error", "The related key(s) cannot be used.",
                    "The related key(s) cannot be used. e.g. the access to content is denied because the check of Nagra internal rules other than validity period failed."
                )

                104 -> fireError(
                    "$error", "The related key(s) does not exist.",
                    "The related key(s) does not exist. e.g. the access to content is denied because the related entitlement is missing."
                )

                105 -> fireError(
                    "$error",
                    "The related key(s) usage has been denied due to internal usage rules violation. The related key(s) usage has been denied by client application.",
                    "The related key(s) usage has been denied due to internal usage rules violation. The related key(s) usage has been denied by client application. e.g. the access to content is denied because the usage rules control by application session has been denied."
                )

                106 -> fireError(
                    "$error", "The provided key(s) or their protection are invalid.",
                    "The provided key(s) or their protection are invalid. e.g. the access to content is denied entitlement is inconsistent, corrupted."
                )

                107 -> fireError(
                    "$error", "The related key status is unknown or irrelevant.",
                    "The related key status is unknown or irrelevant. e.g. the key is aging and should still be usable for last related buffered content chunks."
                )

                else -> {
                    fireError("$error", "Unknown error")
                }
            }
        }
    }

    /**
     * Runs after the property initializers above, so playerCallback already exists when it is
     * registered.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()

        try {
            // If this throws, createMetricsTimer is skipped and metricsTimer remains null.
            playerService.registerCallback(playerCallback)
            metricsTimer = createMetricsTimer()
        } catch (e: RemoteException) {
            Log.analytics.error(e.stackTraceToString())
        }
    }

    /**
     * Each timer tick only refreshes content metrics; 500L is the period passed to Timer.
     */
    private fun createMetricsTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                refreshContentMetrics()
            }
        }, 500L)
    }

    /**
     * Undoes registerListeners in reverse order: the timer stops first so no tick runs against an
     * unregistered service, and the superclass is cleaned up last.
     */
    override fun unregisterListeners() {
        metricsTimer?.stop()
        try {
            playerService.unregisterCallback(playerCallback)
        } catch (e: RemoteException) {
            Log.analytics.error(e.stackTraceToString())
        }

        super.unregisterListeners()
    }

    /**
     * Reads from the options map if it exists, otherwise from analyticsOptions, and writes the
     * merged result back to the same place. For example, with options.contentMetrics null and
     * analyticsOptions holding {"a":1}, the map {"a":1, "signalQuality":…} goes to
     * analyticsOptions. When neither exists, the new map goes to options, and a null videoAdapter
     * means nothing is stored.
     */
    private fun refreshContentMetrics() {
        val metricsVideoOptions = videoAdapter?.options?.contentMetrics
        val metricsAnalyticsOptions = videoAdapter?.analyticsOptions?.contentMetrics
        val map = metricsVideoOptions ?: metricsAnalyticsOptions
        val updatedMetrics = getContentMetrics(map)

        if (updatedMetrics != null) {
            if (metricsVideoOptions != null) {
                videoAdapter?.options?.contentMetrics = updatedMetrics
            } else if (metricsAnalyticsOptions != null) {
                videoAdapter?.analyticsOptions?.contentMetrics = updatedMetrics
            } else {
                videoAdapter?.options?.contentMetrics = updatedMetrics
            }
        }
    }

    /**
     * Works on a copy of the given map, so the caller's map is not changed. Signal values are
     * stored as Floats. A RemoteException keeps the entries added before the failing call and
     * drops the rest. The method returns null only when the input was null or empty and no reading
     * came back.
     */
    fun getContentMetrics(contentMetrics: Map<String, Any>?): Map<String, Any>? {
        val customContentMetrics = contentMetrics?.toMutableMap() ?: mutableMapOf()

        try {
            getSignalQuality()?.let { customContentMetrics["signalQuality"] = it }
            getSignalStrength()?.let { customContentMetrics["signalStrength"] = it }
            getSignalNoiseRatio()?.let { customContentMetrics["signalNoiseRatio"] = it }

        } catch (e: RemoteException) {
            Log.analytics.error(e.stackTraceToString())
        }

        return if (customContentMetrics.isNotEmpty()) customContentMetrics else null
    }

    /**
     * Same selection and write-back rule as refreshContentMetrics, applied to the custom-dimension
     * maps.
     */
    fun refreshContentCustomDimensions() {
        val cdVideoOptions = videoAdapter?.options?.contentCustomDimensions
        val cdAnalyticsOptions = videoAdapter?.analyticsOptions?.contentCustomDimensions
        val map = cdVideoOptions ?: cdAnalyticsOptions
        val updatedDimensions = getCustomDimensions(map)

        if (updatedDimensions != null) {
            if (cdVideoOptions != null) {
                videoAdapter?.options?.contentCustomDimensions = updatedDimensions
            } else if (cdAnalyticsOptions != null) {
                videoAdapter?.analyticsOptions?.contentCustomDimensions = updatedDimensions
            } else {
                videoAdapter?.options?.contentCustomDimensions = updatedDimensions
            }
        }
    }

    /**
     * Starts from a copy of the existing dimensions, so a key whose getter returns null keeps its
     * earlier value. If a call throws, every later key is skipped but the earlier ones are kept in
     * the result.
     */
    fun getCustomDimensions(contentCustomDimensions: Map<String, Any>?): Map<String, Any>? {
        val customDimensions = contentCustomDimensions?.toMutableMap() ?: mutableMapOf()

        try {
            // Each enum getter returns null for a code outside its table, so that key is left
            // untouched rather than cleared.
            getTunerType()?.let { customDimensions["tunerType"] = it }
            getTunerStatus()?.let { customDimensions["tunerStatus"] = it }
            getEncryptionType()?.let { customDimensions["encryptionType"] = it }
            getEncryptionStatus()?.let { customDimensions["encryptionStatus"] = it }
            getModulation()?.let { customDimensions["modulation"] = it }
            // getSymbolrate, getFrequency and the four ID getters always return a String, so their
            // keys are always set when the call succeeds, even to "null" if the service has none.
            getSymbolrate().let { customDimensions["symbolrate"] = it }
            getFrequency().let { customDimensions["frequency"] = it }
            getCodeRate()?.let { customDimensions["codeRate"] = it }
            getBandwidth()?.let { customDimensions["bandwidth"] = it }
            getTransmitMode()?.let { customDimensions["transmitMode"] = it }
            getGuardInterval()?.let { customDimensions["guardInterval"] = it }
            getONID().let { customDimensions["originalNetworkID"] = it }
            getServiceID().let { customDimensions["serviceID"] = it }
            getTSID().let { customDimensions["transportStreamID"] = it }
            getNID().let { customDimensions["networkID"] = it }

            // NOTE: update type if custom dimensions change to not String
            getSignalQuality()?.let { customDimensions["signalQuality"] = "$it" }
            // Floats are turned into text, so a strength of 12.5f is stored as "12.5".
            getSignalStrength()?.let { customDimensions["signalStrength"] = "$it" }
            getSignalNoiseRatio()?.let { customDimensions["signalNoiseRatio"] = "$it" }
            getFrameRate()?.let { customDimensions["frameRate"] = "$it" }
        } catch (e: RemoteException) {
            Log.analytics.error(e.stackTraceToString())
        }

        return if (customDimensions.isNotEmpty()) customDimensions else null
    }


    /**
     * Every session from this adapter is reported as live content.
     */
    override fun isLive(): Boolean? = true

    override fun getPlayerName() = "DVBPlayer"

    /**
     * The version is turned into text, so version 3 becomes "3" and a null version becomes "null".
     */
    override fun getPlayerVersion() = "${getDvbPlayerVersion()}"

    /**
     * Uses the version name from this module's BuildConfig.
     */
    open fun getAdapterVersion() = BuildConfig.VERSION_NAME

    /**
     * Uses the service's frame rate when it has one; a null reading, including one after a failed
     * remote call, falls back to the superclass value.
     */
    override fun getFramesPerSecond(): Double? {
        getFrameRate()?.let { return it.toDouble() }
        return super.getFramesPerSecond()
    }

    /**
     * Turns the service's tuner code into a delivery-system name, for example 3 gives "DVB-T2";
     * any other code gives null. RemoteException is not caught here and reaches the caller.
     */
    private fun getTunerType(): String? {
        return when (playerService.getTunerType()) {
            0 -> "DVB-C"
            1 -> "DVB-S"
            2 -> "DVB-T"
            3 -> "DVB-T2"
            else -> null
        }
    }

    /**
     * Code 0 is reported as "Locked" and 1 as "Unlocked"; other codes give null.
     */
    private fun getTunerStatus(): String? {
        return when (playerService.getTunerStatus()) {
            0 -> "Locked"
            1 -> "Unlocked"
            else -> null
        }
    }

    /**
     * Code 0 is reported as "Free" and 1 as "Scrambled"; other codes give null.
     */
    private fun getEncryptionType(): String? {
        return when (playerService.getEncryptionType()) {
            0 -> "Free"
            1 -> "Scrambled"
            else -> null
        }
    }

    /**
     * Code 0 is reported as "FTA" and 1 as "Encrypted"; other codes give null.
     */
    private fun getEncryptionStatus(): String? {
        return when (playerService.getEncryptionStatus()) {
            0 -> "FTA"
            1 -> "Encrypted"
            else -> null
        }
    }

    /**
     * Codes 0 to 5 map to "Auto" and the listed cable QAM names; other codes give null.
     */
    private fun getModulation(): String? {
        return when (playerService.getModulation()) {
            0 -> "Auto"
            1 -> "DVBC 16QAM"
            2 -> "DVBC 32QAM"
            3 -> "DVBC 64QAM"
            4 -> "DVBC 128QAM"
            5 -> "DVBC 256QAM"
            else -> null
        }
    }

    /**
     * The number is turned into text, so the result is never null.
     */
    private fun getSymbolrate(): String {
        return "${playerService.getSymbolrate()}"
    }

    private fun getFrequency(): String {
        return "${playerService.getFrequency()}"
    }

    /**
     * Codes 0 to 6 map to "Auto" and code-rate fractions, for example 3 gives "3/4"; other codes
     * give null.
     */
    private fun getCodeRate(): String? {
        return when (playerService.getCodeRate()) {
            0 -> "Auto"
            1 -> "1/2"
            2 -> "2/3"
            3 -> "3/4"
            4 -> "5/6"
            5 -> "6/7"
            6 -> "7/8"
            else -> null
        }
    }

    /**
     * Codes 0 to 3 map to "Auto", "6Mhz", "7Mhz" and "8Mhz"; other codes give null.
     */
    private fun getBandwidth(): String? {
        return when (playerService.getBandwidth()) {
            0 -> "Auto"
            1 -> "6Mhz"
            2 -> "7Mhz"
            3 -> "8Mhz"
            else -> null
        }
    }

    /**
     * Codes 0 to 3 map to "Auto", "2k", "4k" and "8k"; other codes give null.
     */
    private fun getTransmitMode(): String? {
        return when (playerService.getTransmitMode()) {
            0 -> "Auto"
            1 -> "2k"
            2 -> "4k"
            3 -> "8k"
            else -> null
        }
    }

    /**
     * Codes 0 to 4 map to "Auto" and guard-interval fractions, for example 2 gives "1/16"; other
     * codes give null.
     */
    private fun getGuardInterval(): String? {
        return when (playerService.getGuardInterval()) {
            0 -> "Auto"
            1 -> "1/32"
            2 -> "1/16"
            3 -> "1/8"
            4 -> "1/4"
            else -> null
        }
    }

    private fun getSignalQuality(): Float? {
        return playerService.getSignalQuality()
    }

    private fun getSignalStrength(): Float? {
        return playerService.getSignalStrength()
    }

    /**
     * The result is used only by getPlayerVersion.
     */
    private fun getDvbPlayerVersion(): Int? = playerService.getDVBPlayerVersion()

    private fun getONID(): String {
        return "${playerService.getONID()}"
    }

    private fun getServiceID(): String {
        // Reads the value through the service method getSericeID, under that name.
        return "${playerService.getSericeID()}"
    }

    private fun getTSID(): String {
        return "${playerService.getTSID()}"
    }

    private fun getNID(): String {
        return "${playerService.getNID()}"
    }

    private fun getSignalNoiseRatio(): Float? {
        return playerService.getSignalNoiseRatio()
    }

    /**
     * This is the only getter that catches RemoteException itself. It returns null instead, which
     * lets getFramesPerSecond, which has no try block of its own, fall back to the superclass
     * value.
     */
    private fun getFrameRate(): Float? {
        return try {
            playerService.getFrameRate()
        } catch (e: RemoteException) {
            null
        }
    }
}
