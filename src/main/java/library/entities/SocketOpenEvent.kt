/*
 * Carries the opened WebSocket and the Response that came with it, with its base type fixed to
 * OPEN, so a receiver can use the socket.
 */
package library.entities

import library.SocketEventTypeEnum

import okhttp3.Response
import okhttp3.WebSocket

/**
 * Event, calls after source socket is launched
 */
class SocketOpenEvent(
    val webSocket: WebSocket,
    val response: Response
) : SocketEvent(SocketEventTypeEnum.OPEN) {
    override fun toString(): String {
        return "SocketOpenEvent{" +
                "webSocket=" + webSocket +
                ", response=" + response.toString() +
                '}'
    }
}
