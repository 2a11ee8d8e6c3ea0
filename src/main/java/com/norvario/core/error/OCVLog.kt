/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package com.norvario.core.error

import android.util.Log

object OCVLog {
    fun d(tag: String, message: String) = Log.d(tag, message)
}
