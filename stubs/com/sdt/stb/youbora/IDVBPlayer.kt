// Stand-in for the set-top box's DVB player service binder interface (a device's). Any call may throw
// android.os.RemoteException.
package com.sdt.stb.youbora

interface IDVBPlayer {
    fun registerCallback(callback: IDVBPlayerCallback)
    fun unregisterCallback(callback: IDVBPlayerCallback)

    fun getTunerType(): Int
    fun getTunerStatus(): Int
    fun getEncryptionType(): Int
    fun getEncryptionStatus(): Int
    fun getModulation(): Int
    fun getCodeRate(): Int
    fun getBandwidth(): Int
    fun getTransmitMode(): Int
    fun getGuardInterval(): Int

    fun getSymbolrate(): Int?
    fun getFrequency(): Int?
    fun getONID(): Int?
    fun getSericeID(): Int?
    fun getTSID(): Int?
    fun getNID(): Int?
    fun getDVBPlayerVersion(): Int?

    fun getSignalQuality(): Float?
    fun getSignalStrength(): Float?
    fun getSignalNoiseRatio(): Float?
    fun getFrameRate(): Float?
}
