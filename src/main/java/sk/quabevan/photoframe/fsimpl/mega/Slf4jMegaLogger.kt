/*
 * Forwards Mega SDK log lines to an SLF4J Logger, prefixed with time, source and the numeric
 * level. Warning and info keep their level, max and debug go to debug, and every other level,
 * errors included, is logged as error.
 */
package sk.quabevan.photoframe.fsimpl.mega

import nz.mega.sdk.MegaApiAndroid
import nz.mega.sdk.MegaLoggerInterface
import org.slf4j.Logger

class Slf4jMegaLogger(
    val log: Logger
) : MegaLoggerInterface {

    override fun log(time: String?, loglevel: Int, source: String?, message: String) {
        val msg = "$time $source $loglevel: $message"
        when (loglevel) {
            MegaApiAndroid.LOG_LEVEL_WARNING -> log.warn(msg)
            MegaApiAndroid.LOG_LEVEL_INFO -> log.info(msg)
            MegaApiAndroid.LOG_LEVEL_MAX,
            MegaApiAndroid.LOG_LEVEL_DEBUG -> log.debug(msg)
            else -> log.error(msg)
        }
    }
}
