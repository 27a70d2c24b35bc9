package com.belrelia.mobile.logger

import com.belrelia.mobile.logger.slf4j.SLF4JLogFactory
import org.slf4j.LoggerFactory

@Suppress("unused")
object Log {
    private var logCat: org.slf4j.Logger? = null
    private var logFactory: LogFactory? = null

    @JvmStatic
    @JvmOverloads
    fun init(config: LogConfig? = null) {
        // Only the first call takes effect; a config passed to any later call is ignored.
        if (logFactory == null) {
            val factory = SLF4JLogFactory()
            factory.configure(config ?: LogConfig())
            // Until init runs, logCat stays null and v, w, i, e and d drop their messages.
            logCat = LoggerFactory.getLogger(LogType.DTEFMobile.LOGCAT.value)
            logFactory = factory
        }
    }

    /**
     * Allow specify a logger level in execution time
     * @param name is the name of the logger
     * @param level is default
     */
    @JvmStatic
    fun setLogger(name: String, level: LogLevel) {
        // Before init this does nothing, while getLogger throws NullPointerException.
        logFactory?.setLogger(name, level)
    }
    /**
     * Grab an instance of a specific logger name
     * @param name is the name of the logger
     */
    @JvmStatic
    fun getLogger(name: String): Logger = logFactory?.getLogger(name) ?: throw NullPointerException()

    /**
     * Allow specify a logger level in execution time
     * @param clazz to be used as name in the logger
     * @param level is default
     */
    @JvmStatic
    fun setLogger(clazz: Class<*>, level: LogLevel) {
        logFactory?.setLogger(clazz, level)
    }

    /**
     * Grab an instance of a specific logger name
     * @param clazz tipical usage is the caller Class.
     */
    @JvmStatic
    fun getLogger(clazz: Class<*>): Logger = logFactory?.getLogger(clazz) ?: throw NullPointerException()

    @JvmStatic
    @JvmOverloads
    fun v(tag: String,message: String, tr: Throwable? = null) {
        logCat?.trace("$tag:$message",tr)
    }
    @JvmStatic
    @JvmOverloads
    fun w(tag: String,message: String, tr: Throwable? = null) {
        logCat?.warn("$tag:$message",tr)
    }
    @JvmStatic
    @JvmOverloads
    fun i(tag: String,message: String, tr: Throwable? = null) {
        logCat?.info("$tag:$message",tr)
    }
    @JvmStatic
    @JvmOverloads
    fun e(tag: String,message: String, tr: Throwable? = null) {
        logCat?.error("$tag:$message",tr)
    }
    @JvmStatic
    @JvmOverloads
    fun d(tag: String,message: String, tr: Throwable? = null) {
        logCat?.debug("$tag:$message",tr)
    }
}
