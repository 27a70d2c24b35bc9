/*
 * Sets up Logback behind the SLF4J API so that the root logger writes to one rolling log file, and
 * hands out wrapped Logback loggers. configure stops the shared LoggerContext and builds a pattern
 * encoder. It then attaches a size-and-time rolling policy to the single appender field, starts
 * the appender and adds it to root. The other methods turn a LogLevel into a Logback Level through
 * getLevel and set it on loggers picked by name or class. Each cast to the Logback Logger or
 * LoggerContext assumes Logback is the SLF4J binding, and fails with ClassCastException otherwise.
 */
package com.belrelia.mobile.logger.slf4j

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter

import com.belrelia.mobile.logger.LogConfig
import com.belrelia.mobile.logger.LogFactory
import com.belrelia.mobile.logger.LogLevel
import com.belrelia.mobile.logger.LogType

import org.slf4j.LoggerFactory

class SLF4JLogFactory : LogFactory {

    private val root: ch.qos.logback.classic.Logger =
        LoggerFactory.getLogger("ROOT") as ch.qos.logback.classic.Logger

    private val context: LoggerContext = LoggerFactory.getILoggerFactory() as LoggerContext

    /**
     * One appender instance is kept for the factory's lifetime, so every configure call
     * reconfigures and restarts this same object.
     */
    private val rollingFileAppender: RollingFileAppender<ILoggingEvent> =
        RollingFileAppender<ILoggingEvent>()

    override fun configure(config: LogConfig) {
        // Stopping the context first drops the previous configuration, so a repeated call rebuilds
        // the setup instead of layering onto it.
        context.stop()

        val encoder = PatternLayoutEncoder().apply {
            pattern = "%d %p [%t] %logger{0}: %m%n"
            this.context = this@SLF4JLogFactory.context
            // The encoder is started before the appender is given it, because an appender writes
            // through an encoder only once that encoder is running.
            start()
        }

        rollingFileAppender.apply {
            name = "DEFAULT"
            isAppend = true
            this.context = this@SLF4JLogFactory.context
            file = fileName
            this.encoder = encoder
        }

        val policy =
            createTimeBasedRollingPolicy(context, config.maxHistory, config.totalSize).apply {
                fileNamePattern = backupFileName
                // This trigger rolls the file within a period once it passes maxSizeFile, and
                // Logback needs both a date token and an index token in the backup pattern for it.
                timeBasedFileNamingAndTriggeringPolicy = createSizeAndTimeTrigger(config.maxSizeFile)
                // The policy reads the active file name from its parent appender, so the parent
                // must be set before start.
                setParent(rollingFileAppender)
                start()
            }

        rollingFileAppender.apply {
            rollingPolicy = policy
            // The appender starts only after a started policy is attached.
            start()
        }

        root.apply {
            this.level = getLevel(config.rootLevel)
            addAppender(rollingFileAppender)
        }

        // Prints Logback's internal status messages, such as configuration errors, to standard
        // output.
        StatusPrinter.print(context)

        configurePinpadLevel(config.pinpadLevel)
    }

    override fun level(level: LogLevel) {
        root.level = getLevel(level)
    }

    /**
     * A null level leaves the pinpad loggers' levels as they are.
     */
    override fun configurePinpadLevel(level: LogLevel?) {
        if (level != null) {
            (LoggerFactory.getLogger(LogType.APOS.DEFAULT.value)as ch.qos.logback.classic.Logger).level = getLevel(level)
            (LoggerFactory.getLogger(LogType.APOS.EMV.value) as ch.qos.logback.classic.Logger).level = getLevel(level)
            (LoggerFactory.getLogger(LogType.APOS.BC.value)as ch.qos.logback.classic.Logger).level = getLevel(level)
            (LoggerFactory.getLogger(LogType.APOS.CALLBACKS.value) as ch.qos.logback.classic.Logger).level = getLevel(level)
            (LoggerFactory.getLogger(LogType.APOS.APOSCardController.value)as ch.qos.logback.classic.Logger).level = getLevel(level)
            (LoggerFactory.getLogger(LogType.APOS.APOSPinpadController.value) as ch.qos.logback.classic.Logger).level = getLevel(level)
            (LoggerFactory.getLogger(LogType.APOS.PinpadProviderAPOS.value)as ch.qos.logback.classic.Logger).level = getLevel(level)
        }
    }

    override fun setLogger(clazz: Class<*>, level: LogLevel) {
        (LoggerFactory.getLogger(clazz) as ch.qos.logback.classic.Logger).level = getLevel(level)
    }

    override fun getLogger(name: String): com.belrelia.mobile.logger.Logger =
        SLF4JLogger(LoggerFactory.getLogger(name) as ch.qos.logback.classic.Logger)

    override fun setLogger(name: String, level: LogLevel) {
        (LoggerFactory.getLogger(name) as ch.qos.logback.classic.Logger).level = getLevel(level)
    }

    override fun getLogger(clazz: Class<*>): com.belrelia.mobile.logger.Logger =
        SLF4JLogger(LoggerFactory.getLogger(clazz) as ch.qos.logback.classic.Logger)

    private fun createTimeBasedRollingPolicy(context: LoggerContext, maxHistory: Int = 30, totalSizeCap: String = "100mb"
    ): TimeBasedRollingPolicy<ILoggingEvent> {
        val policy = TimeBasedRollingPolicy<ILoggingEvent>()
        policy.maxHistory = maxHistory
        // FileSize.valueOf parses text such as "100mb" and throws IllegalArgumentException when it
        // cannot parse it.
        policy.setTotalSizeCap(FileSize.valueOf(totalSizeCap))
        policy.context = context

        return policy
    }

    private fun createSizeAndTimeTrigger(maxFileSize: String = "2mb"): SizeAndTimeBasedFNATP<ILoggingEvent> {
        val fnatp = SizeAndTimeBasedFNATP<ILoggingEvent>()
        fnatp.setMaxFileSize(FileSize.valueOf(maxFileSize))

        return fnatp
    }

    /**
     * Example: INFO maps to Level.INFO, so a logger set to it drops DEBUG and TRACE events.
     */
    fun getLevel(level: LogLevel): Level =
        when (level) {
            LogLevel.ERROR -> Level.ERROR
            LogLevel.WARN -> Level.WARN
            LogLevel.INFO -> Level.INFO
            LogLevel.DEBUG -> Level.DEBUG
            LogLevel.TRACE -> Level.TRACE
        }
}
