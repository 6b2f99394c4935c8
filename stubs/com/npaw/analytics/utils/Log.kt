// Stand-in for the video-analytics SDK's analytics logger, which it adds to the shared Log.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val analyticsLogger = SharedLog.Logger("analytics")

    val SharedLog.analytics: SharedLog.Logger get() = analyticsLogger
}
