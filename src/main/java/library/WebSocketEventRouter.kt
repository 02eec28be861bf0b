/*
 * Bridges OkHttp WebSocket callbacks into an RxJava FlowableEmitter, turning each open, message,
 * closing, closed and failure callback into a SocketEvent. WebSocketOnSubscribe creates one router
 * per subscription. Each callback first checks whether the emitter is cancelled, so events that
 * arrive after downstream cancels are dropped. No callback completes or errors the stream, so a
 * failure arrives as an ordinary onNext item.
 */
package library

import io.reactivex.FlowableEmitter

import library.entities.SocketClosedEvent
import library.entities.SocketClosingEvent
import library.entities.SocketEvent
import library.entities.SocketFailureEvent
import library.entities.SocketMessageEvent
import library.entities.SocketOpenEvent

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

internal class WebSocketEventRouter(private val emitter: FlowableEmitter<SocketEvent>) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket?, response: Response?) {
        if (!emitter.isCancelled)
            emitter.onNext(SocketOpenEvent(webSocket!!, response!!))
    }

    override fun onMessage(webSocket: WebSocket?, text: String?) {
        if (!emitter.isCancelled)
            emitter.onNext(SocketMessageEvent(text!!))
    }

    /**
     * Binary frames use the ByteString constructor of SocketMessageEvent, while text frames use
     * the String one.
     */
    override fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
        if (!emitter.isCancelled)
            emitter.onNext(SocketMessageEvent(bytes!!))
    }

    /**
     * This reports the peer's close code and reason. The stream stays open, and onClosed later
     * emits its own event.
     */
    override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
        if (!emitter.isCancelled)
            emitter.onNext(SocketClosingEvent(code, reason!!))
    }

    override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
        if (!emitter.isCancelled)
            emitter.onNext(SocketClosedEvent(code, reason!!))
    }

    override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
        if (!emitter.isCancelled)
            // Exceptions here are swallowed, including a null t hitting !!. The response is null
            // when the connection failed before one arrived.
            try {
                emitter.onNext(SocketFailureEvent(t!!, response))
            } catch (_: Exception)
            {
                // Exceptions while emitting the failure are ignored
            }
    }
}
