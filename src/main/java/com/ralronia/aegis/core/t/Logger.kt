/*
 * Static entry points, callable from Java, that write errors and warnings to Android's log and
 * read the HTTP user agent.
 */
package com.ralronia.aegis.core.t

import android.util.Log

object Logger {
    /** The device's HTTP user agent; null where the platform gives none. */
    @JvmStatic
    fun userAgent(): String? = System.getProperty("http.agent")

    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun warning(tag: String, message: String) {
        Log.w(tag, message)
    }
}
