/*
 * Carries the close code and reason of a closed socket, with its base type fixed to CLOSED;
 * toString quotes the reason for logs.
 */
package library.entities

import library.SocketEventTypeEnum

/**
 * Event, calls when source socket is closed
 */
class SocketClosedEvent(
    val code: Int,
    val reason: String
) : SocketEvent(SocketEventTypeEnum.CLOSED) {
    override fun toString(): String {
        return "SocketClosedEvent{" +
                "code=" + code +
                ", reason='" + reason + '\'' +
                '}'
    }
}
