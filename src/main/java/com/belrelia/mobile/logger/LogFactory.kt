package com.belrelia.mobile.logger

import android.os.Environment

/**
 * Paths default to a folder on external storage, and implementations may override them.
 */
interface LogFactory {
    /**
     * Applies the given logging configuration.
     */
    fun configure(config: LogConfig)

    /**
     * Log directory on the external storage.
     */
    val directory: String
        get() = "${Environment.getExternalStorageDirectory().path}/DTEFMobile/logs"

    /**
     * Both file paths build on directory, so overriding it moves the log and its archive together.
     */
    val fileName: String
        get() = "$directory/logger.log"

    /**
     * Holds a date placeholder and an index placeholder, so this is a name pattern, not a literal
     * path.
     */
    val backupFileName: String
        get() = "$directory/archived/logger-%d{yyyy-MM-dd}.%i.log"

    fun level(level: LogLevel)

    /**
     * Allow specify a logger level in execution time
     * @param name is the name of the logger
     * @param level is default
     */
    fun setLogger(name: String, level: LogLevel)

    /**
     * Allow specify a logger level in execution time
     * @param clazz to be used as name in the logger
     * @param level is default
     */
    fun setLogger(clazz: Class<*>, level: LogLevel)

    /**
     * Returns the logger for the given name.
     */
    fun getLogger(name: String): Logger

    /**
     * Returns the logger for the given class.
     */
    fun getLogger(clazz: Class<*>): Logger

    /**
     * Sets the log level used on a Pinpad terminal.
     */
    fun configurePinpadLevel(level: LogLevel?)
}
