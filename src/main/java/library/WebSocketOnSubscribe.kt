/*
 * Supplies the subscribe logic for a Flowable of SocketEvent. Each subscription opens a WebSocket
 * with the given client and request and sends its callbacks through WebSocketEventRouter.
 */
package library

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

import java.util.concurrent.TimeUnit

import library.entities.SocketEvent

import okhttp3.OkHttpClient
import okhttp3.Request

internal class WebSocketOnSubscribe(private val client: OkHttpClient, private val request: Request) : FlowableOnSubscribe<SocketEvent> {

    /**
     * A read timeout of 0 turns the timeout off, so an idle socket is not closed for lack of
     * incoming data.
     */
    constructor(url: String) : this(OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build(), Request.Builder().url(url).build())

    constructor(client: OkHttpClient, url: String) : this(client, Request.Builder().url(url).build())

    override fun subscribe(emitter: FlowableEmitter<SocketEvent>) {
        // Each subscription opens its own WebSocket, and cancelling the subscription cancels it.
        val webSocket = client.newWebSocket(request, WebSocketEventRouter(emitter))
        emitter.setCancellable { webSocket.cancel() }
    }
}
