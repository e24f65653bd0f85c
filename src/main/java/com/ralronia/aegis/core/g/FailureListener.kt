/*
 * A callback for each failed host request, given its URL and the IOException.
 */
package com.ralronia.aegis.core.g

import java.io.IOException

/** Hears each failed request to a host: its URL and what went wrong. */
fun interface FailureListener {
    fun onFailure(url: String, e: IOException)
}
