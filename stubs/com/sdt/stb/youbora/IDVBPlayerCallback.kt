// Stand-in for the DVB player service's callback binder interface (a device's), with the Stub that
// receivers extend.
package com.sdt.stb.youbora

interface IDVBPlayerCallback {
    fun onStart()
    fun onJoinTime()
    fun onStop()
    fun onError(error: Int)

    abstract class Stub : IDVBPlayerCallback
}
