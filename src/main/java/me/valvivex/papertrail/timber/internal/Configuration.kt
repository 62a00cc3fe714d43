/*
 * Constructing a Configuration replaces the process-wide Logback setup so that events from every
 * logger pass through an asynchronous appender to a Syslog4j appender, which sends them over SSL
 * TCP to the given host and port. Each component gets the context before it is started.
 */
package me.valvivex.papertrail.timber.internal

import ch.qos.logback.classic.AsyncAppender
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.spi.ILoggingEvent
import com.papertrailapp.logback.Syslog4jAppender
import org.productivity.java.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslogConfig
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class Configuration(system: String, program: String, host: String, port: Int) {

    init {
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        // Reset drops all existing appenders and settings, so an earlier configuration is
        // replaced, not added to.
        context.reset()

        val config = SSLTCPNetSyslogConfig()
        config.host = host
        config.port = port
        // The local name and timestamp are turned off because the layout pattern writes its own
        // timestamp, system and program.
        config.isSendLocalName = false
        config.isSendLocalTimestamp = false
        config.maxMessageLength = 128000

        val layout = PatternLayout()
        layout.context = context
        // For system "web" and program "api", each line holds the timestamp, then "web api:", the
        // logger name abbreviated toward 35 characters, the level left-aligned in 5 columns, the
        // message and a newline.
        layout.pattern = "%d{MMM dd HH:mm:ss} " + system + " " + program + ": %logger{35} %-5level %m%n"
        layout.start()

        val papertrailAppender = Syslog4jAppender<ILoggingEvent>()
        papertrailAppender.context = context
        papertrailAppender.syslogConfig = config
        papertrailAppender.layout = layout
        papertrailAppender.start()

        // Send to the syslog appender off the logging thread
        val asyncAppender = AsyncAppender()
        asyncAppender.context = context
        asyncAppender.addAppender(papertrailAppender)
        asyncAppender.start()

        // Because the appender sits on the root logger, every logger that keeps additivity
        // inherits it.
        val rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
        rootLogger.addAppender(asyncAppender)
    }
}
