/*
 * Sends the SDK's log lines to android.util.Log, with many alias names forwarding to five level
 * methods. The flag is volatile, so a switch made on one thread is seen by logging threads at
 * once.
 */
package app.logging

import android.util.Log

/**
 * The SDK's one logger, written to android.util.Log. Debug, verbose and info lines are written only
 * while [enabled] is set (DraneTec.enableDebugLogging); warnings and errors always are.
 */
object Logger {
    @JvmField
    @Volatile
    var enabled: Boolean = false

    /**
     * The flag is checked inside the call, so the caller builds the message string even while
     * logging is off.
     */
    @JvmStatic fun verbose(tag: String, msg: String) { if (enabled) Log.v(tag, msg) }
    @JvmStatic fun debug(tag: String, msg: String) { if (enabled) Log.d(tag, msg) }
    @JvmStatic fun d(tag: String, msg: String) = debug(tag, msg)
    @JvmStatic fun log(tag: String, msg: String) = debug(tag, msg)
    @JvmStatic fun info(tag: String, msg: String) { if (enabled) Log.i(tag, msg) }
    @JvmStatic fun i(tag: String, msg: String) = info(tag, msg)

    /**
     * A null throwable logs only the message. JvmOverloads gives Java callers a form that takes
     * two arguments.
     */
    @JvmStatic @JvmOverloads fun warning(tag: String, msg: String, t: Throwable? = null) { Log.w(tag, msg, t) }
    @JvmStatic @JvmOverloads fun warn(tag: String, msg: String, t: Throwable? = null) = warning(tag, msg, t)
    @JvmStatic @JvmOverloads fun w(tag: String, msg: String, t: Throwable? = null) = warning(tag, msg, t)
    @JvmStatic fun warnWithException(tag: String, msg: String, t: Throwable?) = warning(tag, msg, t)

    @JvmStatic @JvmOverloads fun error(tag: String, msg: String, t: Throwable? = null) { Log.e(tag, msg, t) }
    @JvmStatic @JvmOverloads fun e(tag: String, msg: String, t: Throwable? = null) = error(tag, msg, t)
    @JvmStatic fun exception(tag: String, msg: String, t: Throwable?) = error(tag, msg, t)
}
