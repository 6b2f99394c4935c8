// Stand-in for the video-analytics SDK's Timer: calls its listener every intervalMs while running,
// with the milliseconds since the previous call.
package com.npaw.core.util

class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {

    interface TimerEventListener {
        fun onTimerEvent(delta: Long)
    }

    private var thread: Thread? = null

    @Synchronized
    fun start() {
        if (thread != null) return
        thread = Thread {
            var last = System.currentTimeMillis()
            try {
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(intervalMs)
                    val now = System.currentTimeMillis()
                    listener.onTimerEvent(now - last)
                    last = now
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }.apply { isDaemon = true; start() }
    }

    /** Returns once no call to the listener is running any more. */
    fun stop() {
        val running = synchronized(this) { thread.also { thread = null } } ?: return
        running.interrupt()
        if (running != Thread.currentThread()) running.join()
    }
}
