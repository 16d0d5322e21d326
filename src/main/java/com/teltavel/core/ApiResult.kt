package com.teltavel.core

/** A device API answer. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /** HTTP 401: the device token is unknown or revoked. */
    object NotPaired : ApiResult<Nothing>() {
        override fun toString() = "NotPaired"
    }
    /** Another 4xx, with the server's detail code and message. */
    data class Refused(val status: Int, val code: String?, val message: String) : ApiResult<Nothing>()
    /** Unreachable, 5xx or an unreadable answer. */
    data class Unavailable(val message: String) : ApiResult<Nothing>()
}
