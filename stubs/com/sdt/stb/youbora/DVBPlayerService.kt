// Stand-in for the set-top box's DVB player service (a device): returns the readings it is given and
// plays a session out on the registered callbacks.
package com.sdt.stb.youbora

import java.util.concurrent.CopyOnWriteArrayList

data class DVBReadings(
    val tunerType: Int = 0, val tunerStatus: Int = 0, val encryptionType: Int = 0, val encryptionStatus: Int = 0,
    val modulation: Int = 0, val codeRate: Int = 0, val bandwidth: Int = 0, val transmitMode: Int = 0,
    val guardInterval: Int = 0, val symbolrate: Int? = null, val frequency: Int? = null, val onid: Int? = null,
    val serviceId: Int? = null, val tsid: Int? = null, val nid: Int? = null, val playerVersion: Int? = null,
    val signalQuality: Float? = null, val signalStrength: Float? = null, val signalNoiseRatio: Float? = null,
    val frameRate: Float? = null
)

open class DVBPlayerService(@Volatile var readings: DVBReadings = DVBReadings()) : IDVBPlayer {
    val callbacks = CopyOnWriteArrayList<IDVBPlayerCallback>()

    override fun registerCallback(callback: IDVBPlayerCallback) {
        callbacks += callback
    }

    override fun unregisterCallback(callback: IDVBPlayerCallback) {
        callbacks -= callback
    }

    /**
     * Each getter returns a field of the current readings and never throws, unlike a binder call
     * to a real service, which can fail with RemoteException.
     */
    override fun getTunerType() = readings.tunerType
    override fun getTunerStatus() = readings.tunerStatus
    override fun getEncryptionType() = readings.encryptionType
    override fun getEncryptionStatus() = readings.encryptionStatus
    override fun getModulation() = readings.modulation
    override fun getCodeRate() = readings.codeRate
    override fun getBandwidth() = readings.bandwidth
    override fun getTransmitMode() = readings.transmitMode
    override fun getGuardInterval() = readings.guardInterval
    override fun getSymbolrate() = readings.symbolrate
    override fun getFrequency() = readings.frequency
    override fun getONID() = readings.onid
    override fun getSericeID() = readings.serviceId
    override fun getTSID() = readings.tsid
    override fun getNID() = readings.nid
    override fun getDVBPlayerVersion() = readings.playerVersion
    override fun getSignalQuality() = readings.signalQuality
    override fun getSignalStrength() = readings.signalStrength
    override fun getSignalNoiseRatio() = readings.signalNoiseRatio
    override fun getFrameRate() = readings.frameRate

    fun start() = callbacks.forEach { it.onStart() }
    fun joinTime() = callbacks.forEach { it.onJoinTime() }
    fun stop() = callbacks.forEach { it.onStop() }
    fun error(code: Int) = callbacks.forEach { it.onError(code) }
}
