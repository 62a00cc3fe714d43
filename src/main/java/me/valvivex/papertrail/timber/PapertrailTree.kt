/*
 * Builder collects syslog settings, and build creates a Configuration from them before returning
 * the tree. Each log call looks up an SLF4J logger and maps the Android priority onto the matching
 * SLF4J level.
 */
package me.valvivex.papertrail.timber

import android.util.Log
import me.valvivex.papertrail.timber.internal.Configuration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import timber.log.Timber

/**
 * A Timber tree that sends every log line at or above [priority] to Papertrail over TLS syslog,
 * through the Logback set-up of [Configuration].
 */
class PapertrailTree private constructor(private val logger: String, private val priority: Int) : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int) = priority >= this.priority

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // The builder's logger name wins; otherwise the tag names the logger, and with no tag the
        // root logger is used.
        val name = if (logger.isNotEmpty()) logger else tag ?: Logger.ROOT_LOGGER_NAME
        val log = LoggerFactory.getLogger(name)
        // ERROR, ASSERT and any other priority not listed go to error.
        when (priority) {
            Log.VERBOSE -> log.trace(message, t)
            Log.DEBUG -> log.debug(message, t)
            Log.INFO -> log.info(message, t)
            Log.WARN -> log.warn(message, t)
            else -> log.error(message, t)
        }
    }

    class Builder {
        private var system = "Android"
        private var program = "app"
        private var logger = ""
        private var host = ""
        private var port = 0
        /**
         * With the default INFO, verbose and debug lines are dropped by isLoggable.
         */
        private var priority = Log.INFO

        fun system(system: String) = apply { this.system = system }
        fun program(program: String) = apply { this.program = program }
        fun logger(logger: String) = apply { this.logger = logger }
        fun host(host: String) = apply { this.host = host }
        fun port(port: Int) = apply { this.port = port }
        fun priority(priority: Int) = apply { this.priority = priority }

        fun build(): PapertrailTree {
            // The Configuration instance is not kept; the tree holds only the logger name and
            // priority.
            Configuration(system, program, host, port)
            return PapertrailTree(logger, priority)
        }
    }
}
