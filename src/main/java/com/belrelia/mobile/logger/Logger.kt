/*
 * A logging interface with debug, info and error levels; error can also carry a Throwable.
 */
package com.belrelia.mobile.logger

interface Logger {
    fun debug(message: String?)
    fun info(message: String?)
    fun error(message: String?)
    fun error(message: String?, tr: Throwable?)
}
