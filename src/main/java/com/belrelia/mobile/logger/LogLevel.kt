/*
 * Five logging levels in declaration order, with ERROR first and TRACE last.
 */
package com.belrelia.mobile.logger

enum class LogLevel { ERROR, WARN, INFO, DEBUG, TRACE }
