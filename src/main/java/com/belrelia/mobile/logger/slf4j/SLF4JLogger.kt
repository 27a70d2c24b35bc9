/*
 * Adapts a Logback classic logger to Logger. Each method passes the message, and for error the
 * Throwable too, straight to the Logback method of the same name.
 */
package com.belrelia.mobile.logger.slf4j

import com.belrelia.mobile.logger.Logger

class SLF4JLogger(private val logger: ch.qos.logback.classic.Logger) : Logger {
    override fun debug(message: String?) = logger.debug(message)
    override fun info(message: String?) = logger.info(message)
    override fun error(message: String?) = logger.error(message)
    override fun error(message: String?, tr: Throwable?) = logger.error(message, tr)
}
