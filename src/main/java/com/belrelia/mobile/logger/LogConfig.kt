package com.belrelia.mobile.logger

/**
 * Rolling log file settings; a null pinpadLevel leaves the pinpad loggers alone.
 */
data class LogConfig @JvmOverloads constructor(
    val maxHistory: Int = 30,
    val totalSize: String = "100mb",
    val maxSizeFile: String = "2mb",
    val rootLevel: LogLevel = LogLevel.DEBUG,
    val pinpadLevel: LogLevel? = null
)
