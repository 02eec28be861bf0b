/*
 * Tests RxWebSocket against okhttp's MockWebServer, and tests how RxWebSocketLogger subscribes.
 * Each socket test queues one scripted server response and points an RxWebSocket at the server's
 * root. It subscribes a TestSubscriber to one event stream before calling connect(), then polls
 * for up to five seconds. The logger test needs no server: it only counts the demand the logger
 * places.
 */
package ru.elsatra.PMCore.WebSocketLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.BaseTestConsumer.TestWaitStrategy;
import io.reactivex.subscribers.TestSubscriber;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import library.RxWebSocketLogger;
import library.SocketEventTypeEnum;
import library.entities.SocketEvent;
import library.entities.SocketFailureEvent;
import library.entities.SocketOpenEvent;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;

/** The update's websocket events, against a local server. */
public class RxWebSocketTest {

    @Test
    public void connectionDroppedBeforeAnyResponseIsAFailureEvent() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server drops the connection before sending any response, so the websocket handshake
        // cannot complete.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        RxWebSocket socket = new RxWebSocket(new OkHttpClient(), new Request.Builder().url(server.url("/")).build());
        // The subscriber is attached before connect(), so a failure raised during connect already
        // has someone to receive it.
        TestSubscriber<SocketFailureEvent> failures = socket.onFailure().test();

        socket.connect();
        // Polls every 10 ms for up to 5000 ms. The next line then requires exactly one event, not
        // merely at least one.
        failures.awaitCount(1, TestWaitStrategy.SLEEP_10MS, 5000);
        failures.assertValueCount(1);
        server.shutdown();
    }

    @Test
    public void disposingTheConnectionClosesTheSocket() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        // The server-side listener counts down on either a close handshake or a broken connection,
        // since the client may end it either way.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                closed.countDown();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                closed.countDown();
            }
        }));
        RxWebSocket socket = new RxWebSocket(new OkHttpClient(), new Request.Builder().url(server.url("/")).build());
        TestSubscriber<SocketOpenEvent> opened = socket.onOpen().test();
        // connect() hands back the Disposable that owns the connection; disposing it is the only
        // way this test ends the socket.
        Disposable connection = socket.connect();
        opened.awaitCount(1, TestWaitStrategy.SLEEP_10MS, 5000);
        opened.assertValueCount(1);

        connection.dispose();
        // await returns false if five seconds pass with no countdown, which fails the test.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        server.shutdown();
    }

    @Test
    public void loggerAsksForTheEvents() {
        AtomicLong requested = new AtomicLong();
        // doOnRequest adds up every request the subscriber makes. A total of Long.MAX_VALUE means
        // the logger asks for an unbounded stream.
        Flowable.just(new SocketEvent(SocketEventTypeEnum.OPEN)).doOnRequest(requested::addAndGet)
                .subscribe(new RxWebSocketLogger("test"));
        assertEquals(Long.MAX_VALUE, requested.get());
    }
}
