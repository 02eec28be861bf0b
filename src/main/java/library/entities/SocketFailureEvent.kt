/*
 * Carries the failure's throwable and an optional response, with its base type fixed to FAILURE.
 */
package library.entities

import library.SocketEventTypeEnum

import okhttp3.Response

/**
 * Event, calls when source socket fails
 */
class SocketFailureEvent(
    val exception: Throwable,
    val response: Response?
) : SocketEvent(SocketEventTypeEnum.FAILURE) {
    /**
     * Prints only the exception message, which can be null; the response is left out.
     */
    override fun toString(): String {
        return "SocketFailureEvent{" +
                "exception=" + exception.message +
                '}'
    }
}
