/*
 * Bridges an OkHttp WebSocket into RxJava. connect subscribes WebSocketOnSubscribe on the io
 * scheduler, republishes each SocketEvent into one shared processor and keeps the socket carried
 * by the open event. The onX methods are filtered views of that processor, each logging through
 * RxWebSocketLogger. Subscribe to the wanted streams before calling connect, and send or close
 * only after the open event.
 */
package ru.elsatra.PMCore.WebSocketLibrary

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import library.RxWebSocketLogger
import library.WebSocketOnSubscribe
import library.entities.SocketClosedEvent
import library.entities.SocketClosingEvent
import library.entities.SocketEvent
import library.entities.SocketFailureEvent
import library.entities.SocketMessageEvent
import library.entities.SocketOpenEvent

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * Rx wrapper of an OkHttp WebSocket. Events go through one processor, so a stream sees only the
 * events after it subscribed. connect opens the socket; sendMessage and close act when subscribed
 * and fail while no socket is open.
 */
class RxWebSocket(client: OkHttpClient, request: Request) {
    private val onSubscribe = WebSocketOnSubscribe(client, request)
    /**
     * toSerialized lets events be pushed from more than one thread without overlapping calls; a
     * PublishProcessor keeps no past events for late subscribers.
     */
    private val events = PublishProcessor.create<SocketEvent>().toSerialized()
    /**
     * Written on the io thread that runs connect and read by whichever thread subscribes to
     * sendMessage or close.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    fun onOpen(): Flowable<SocketOpenEvent> =
            events.ofType(SocketOpenEvent::class.java).doOnEach(RxWebSocketLogger("onOpen"))

    fun onClosed(): Flowable<SocketClosedEvent> =
            events.ofType(SocketClosedEvent::class.java).doOnEach(RxWebSocketLogger("onClosed"))

    fun onClosing(): Flowable<SocketClosingEvent> =
            events.ofType(SocketClosingEvent::class.java).doOnEach(RxWebSocketLogger("onClosing"))

    fun onFailure(): Flowable<SocketFailureEvent> =
            events.ofType(SocketFailureEvent::class.java).doOnEach(RxWebSocketLogger("onFailure"))

    /** Text frames only. */
    fun onTextMessage(): Flowable<SocketMessageEvent> =
            events.ofType(SocketMessageEvent::class.java).filter { it.isText }.doOnEach(RxWebSocketLogger("onTextMessage"))

    /**
     * Concurrent connect calls run one after another, but each call opens a new subscription and
     * so a new socket.
     */
    @Synchronized
    fun connect(): Disposable {
        // BUFFER keeps every event the socket produces until the subscriber below has taken it.
        return Flowable.create(onSubscribe, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it is SocketOpenEvent) webSocket = it.webSocket
                    events.onNext(it)
                }, {
                    // An error terminates the shared processor, so every onX stream ends with it,
                    // and events pushed after it are dropped.
                    events.onError(it)
                })
    }

    /**
     * Runs only when the Single is subscribed; its value is OkHttp's answer to whether the message
     * was queued, and a null text throws.
     */
    fun sendMessage(text: String?): Single<Boolean> = Single.fromCallable {
        val socket = webSocket ?: throw IllegalStateException("WebSocket not connected!")
        socket.send(text!!)
    }

    fun close(): Single<Boolean> = Single.fromCallable {
        val socket = webSocket ?: throw IllegalStateException("WebSocket not connected!")
        // 1000 is the WebSocket standard's normal closure code; no reason text is sent.
        socket.close(1000, null)
    }
}
