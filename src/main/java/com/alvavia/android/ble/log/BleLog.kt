/*
 * Routes internal log calls through one replaceable function, tagging each message with the
 * caller's class name and an android.util.Log priority. Each level helper calls log, which derives
 * the tag and passes it to logMessage, which invokes whatever logger currently holds.
 */
package com.alvavia.android.ble.log

import android.util.Log

/**
 * custom log for ble internals ...
 */
class BleLog private constructor() {

    companion object {

        /**
         * Replacing this lambda redirects every message, including direct logMessage calls; the
         * default writes to Logcat through Log.println.
         */
        var logger: (level: Int, tag: String, message: String) -> Unit = { level, tag, msg -> Log.println(level, tag, msg) }

        internal fun logVerbose(clazz: Class<*>, message: String) {
            log(Log.VERBOSE, clazz, message)
        }

        internal fun logDebug(clazz: Class<*>, message: String) {
            log(Log.DEBUG, clazz, message)
        }

        internal fun logInfo(clazz: Class<*>, message: String) {
            log(Log.INFO, clazz, message)
        }

        internal fun logWarning(clazz: Class<*>, message: String) {
            log(Log.WARN, clazz, message)
        }

        internal fun logError(clazz: Class<*>, message: String) {
            log(Log.ERROR, clazz, message)
        }

        internal fun logMessage(level: Int, tag: String, message: String) {
            logger(level, tag, message)
        }

        private fun log(level: Int, clazz: Class<*>, message: String) {
            // The simple name drops the package, so a class com.example.Foo is tagged "Foo".
            val tag = clazz.simpleName
            logMessage(level, tag, message)
        }
    }
}
