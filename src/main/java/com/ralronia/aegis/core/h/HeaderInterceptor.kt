/*
 * Adds fixed headers to every outgoing request, replacing any existing values of the same names,
 * before passing it on.
 */
package com.ralronia.aegis.core.h

import com.ralronia.aegis.core.t.Logger
import com.ralronia.aegis.core.z.JsonUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class HeaderInterceptor(private val language: String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Accept-Language falls back to JsonUtils.defaultLanguage() when no language was given,
        // and a null user agent is sent as an empty value.
        val request: Request = chain.request()
            .newBuilder()
            .header("User-Agent", Logger.userAgent() ?: "")
            .header("Content-Type", "application/json")
            .header("vdo-sdk", "Aegis/1.29.2")
            .header("Accept-Language", language ?: JsonUtils.defaultLanguage())
            .build()
        return chain.proceed(request)
    }
}
