/*
 * Sends JSON POSTs through OkHttp to the base URL from the aegis.api property. The remaining
 * entries go to FallbackHostInterceptor, which logs each failed host as a warning. Every outcome,
 * including a thrown exception, becomes an ApiResponse.
 */
package com.ralronia.aegis.core.i

import com.ralronia.aegis.core.h.FallbackHostInterceptor
import com.ralronia.aegis.core.h.HeaderInterceptor
import com.ralronia.aegis.core.t.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The SDK's API client. Its base URL and fallback hosts are one setting, the system property
 * "aegis.api": the base URL, then any fallback "host" or "host:port" entries, comma-separated.
 */
internal class ApiClient(language: String? = null) {
    /**
     * Example: "A, B ,," gives [A, B], where A is the base URL and B is the only fallback.
     */
    private val hosts = System.getProperty(SETTING, "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
    private val client = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor(language))
        .addInterceptor(FallbackHostInterceptor(hosts.drop(1)) { url, e ->
            Logger.warning("VdoApi", "$url failed: $e")
        })
        .build()

    /** POSTs JSON to a path under the base URL, or to a whole URL; a failure answers code 0. */
    fun post(pathOrUrl: String, json: String): ApiResponse {
        return try {
            // With an empty setting, hosts.first() throws and the catch answers code 0. trimEnd
            // keeps "base/" and "path" from joining as "base//path".
            val url = if (pathOrUrl.contains("://")) pathOrUrl else "${hosts.first().trimEnd('/')}/$pathOrUrl"
            client.newCall(Request.Builder().url(url).post(json.toRequestBody()).build()).execute().use {
                val body = it.body?.string()
                // On a non-2xx answer the body also serves as the error message.
                ApiResponse(it.code, body, it.isSuccessful, if (it.isSuccessful) null else body, null, it.headers)
            }
        } catch (e: Exception) {
            ApiResponse(0, errorMessage = e.toString(), exception = e)
        }
    }

    companion object {
        const val SETTING = "aegis.api"
    }
}
