/*
 * Carries the code and reason given while a socket is closing, with its base type fixed to
 * CLOSING; toString quotes the reason.
 */
package library.entities

import library.SocketEventTypeEnum

/**
 * Event, calls when source socket is closing
 */
class SocketClosingEvent(
    val code: Int,
    val reason: String
) : SocketEvent(SocketEventTypeEnum.CLOSING) {
    override fun toString(): String {
        return "SocketClosingEvent{" +
                "code=" + code +
                ", reason='" + reason + '\'' +
                '}'
    }
}
