/*
 * Holds the result of one HTTP call, either a response or a failure with a message and an
 * exception, and compares by value across all six fields.
 */
package com.ralronia.aegis.core.i

import okhttp3.Headers

class ApiResponse(
    val code: Int,
    val body: String? = null,
    val isSuccessful: Boolean = false,
    val errorMessage: String? = null,
    val exception: Exception? = null,
    val headers: Headers? = null
) {
    /**
     * Two instances are equal only when every field matches, with nullable fields equal when both
     * are null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApiResponse) return false

        if (code != other.code) return false
        if (body != other.body) return false
        if (isSuccessful != other.isSuccessful) return false
        if (errorMessage != other.errorMessage) return false
        if (exception != other.exception) return false
        if (headers != other.headers) return false

        return true
    }

    /**
     * Folds the same six fields as equals with the 31 multiplier, each null adding 0, so equal
     * objects always hash alike.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + isSuccessful.hashCode()
        result = 31 * result + (errorMessage?.hashCode() ?: 0)
        result = 31 * result + (exception?.hashCode() ?: 0)
        result = 31 * result + (headers?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The body is cut to 200 characters and headers are left out; with no exception the tail
        // reads "exception=null: null".
        return "VdoApiResponse(code=$code, isSuccessful=$isSuccessful, body=${body?.take(200)}" +
                ", errorMessage=$errorMessage, exception=${exception?.javaClass?.simpleName}: " +
                "${exception?.message})"
    }
}
