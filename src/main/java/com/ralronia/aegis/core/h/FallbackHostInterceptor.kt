package com.ralronia.aegis.core.h

import com.ralronia.aegis.core.g.FailureListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import java.io.IOException
import java.net.UnknownHostException

/**
 * On a DNS failure or a retryable 5xx, moves through fallbackHostNames in order; the listener
 * hears every IOException before it is rethrown or another host is tried.
 */
class FallbackHostInterceptor constructor(private val fallbackHostNames: List<String>, private val listener: FailureListener?) : Interceptor {

    private var retryStatusCodes: List<Int> = listOf(500, 502, 503, 504)

    private fun tryHost(chain: Interceptor.Chain, index: Int): Response {
        val originalRequest = chain.request()
        val originalUrl = originalRequest.url

        // Construct the fallback URL
        val newRequest = if (index >= 0) {

            // Entries are "host" or "host:port"; port 0 keeps the original URL's port.
            var newHost = fallbackHostNames[index]
            var newPort = 0

            // Check if newHost contains a port number
            if (newHost.contains(":")) {
                val hostParts = newHost.split(":")
                newHost = hostParts[0]
                newPort = hostParts[1].toInt()
            }

            // Prep url builder
            val urlBuilder = originalUrl.newBuilder().host(newHost)

            if (newPort != 0) {
                // Update the port if specified
                urlBuilder.port(newPort)
            }
            // Build new url request
            val newUrl = urlBuilder.build()
            originalRequest.newBuilder()
                .url(newUrl)
                .build()
        } else {
            originalRequest
        }

        val response: Response = try {
            // Try the request with retry logic
            proceedWithRetries(chain, newRequest)
        } catch (e: IOException) {
            // Retry with fallback host on DNS resolution failure
            if (e is UnknownHostException) {
                // Only UnknownHostException moves to another host; other IOExceptions propagate
                // after the listener is told.
                if (index < fallbackHostNames.size-1) {
                    listener?.onFailure(newRequest.url.toString(), e)
                    switchToFallback(chain, index+1) // Switch to next fallback host
                } else {
                    listener?.onFailure(newRequest.url.toString(), e)
                    throw e;
                }
            } else {
                listener?.onFailure(newRequest.url.toString(), e)
                throw e // Rethrow other exceptions
            }
        }

        // Status is still retryable after proceedWithRetries gave up; the last host's response is
        // returned as is.
        if (retryStatusCodes.contains(response.code)) {
            if (index < fallbackHostNames.size-1) {
                response.closeQuietly()
                return switchToFallback(chain, index+1) // Switch to next fallback host
            } else {
                return response;
            }
        }
        return response
    }


    private fun switchToFallback(chain: Interceptor.Chain, index: Int): Response {
        return tryHost(chain, index)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Index -1 selects the request's own host; fallback entries start at index 0.
        return tryHost(chain, -1)
    }

    private fun proceedWithRetries(
        chain: Interceptor.Chain,
        request: Request
    ): Response {
        var attempts = 0
        // With 503, 503, 503 this makes three requests with two 1 s waits, then returns the last
        // 503.
        val maxRetries = 2 // Maximum number of retries (total requests = maxRetries + 1)
        val retryDelayMs = 1000L // Delay between retries in milliseconds
        var response: Response? = null
        var lastException: IOException = IOException("Failed after $maxRetries retries")

        while (attempts <= maxRetries) {
            // OkHttp refuses another proceed() while the previous response is open, so the
            // retryable one is closed first.
            response?.closeQuietly()
            try {
                response = chain.proceed(request)

                // If the response code is in the retry list, and we have not exceeded retries, retry
                if (retryStatusCodes.contains(response.code)) {
                    attempts++
                    if (attempts <= maxRetries) {
                        runBlocking {
                            delay(retryDelayMs)
                        }
                        // Wait before retrying
                        continue
                    }
                }

                return response // Return response if no retry is needed
            } catch (e: IOException) {
                response?.closeQuietly()
                response = null
                attempts++
                lastException = e
                // Wait before retrying to avoid flooding the server immediately
                runBlocking {
                    delay(retryDelayMs)
                }
            }
        }
        // If all retries fail, return the last response or throw the last exception
        if (response == null) {
            throw lastException
        } else {
            return response
        }
    }
}
