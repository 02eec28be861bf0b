/*
 * Relays an update session between a WebSocket server and a Bluetooth reader, and reports results
 * and errors to PMEngine.readerUpdateEvents. start first asks the reader to open its link. When
 * that yields a non-empty string, init_Socket builds an OkHttp client and RxWebSocket and
 * subscribes to its events, and start_Socket then connects. Each incoming text message goes to the
 * reader through sendRx, and observerRx sends the reader's reply back over the socket. init_Socket
 * must run before start_Socket, close_Socket or send_Message, because they dereference rxWebSocket
 * with !!.
 */
package ru.elsatra.PMCore.Update

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

import library.entities.SocketClosedEvent
import library.entities.SocketClosingEvent
import library.entities.SocketFailureEvent
import library.entities.SocketMessageEvent
import library.entities.SocketOpenEvent

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion

import ru.elsatra.PMCore.Devices.Readers.BaseReader
import ru.elsatra.PMCore.Devices.Readers.Welbera.Vi218
import ru.elsatra.PMCore.Helpers.BuildHelper
import ru.elsatra.PMCore.Logger
import ru.elsatra.PMCore.Network.Rest.Models.Tls12SocketFactory
import ru.elsatra.PMCore.Network.Rest.TransmitionProtocol
import ru.elsatra.PMCore.PMEngine
import ru.elsatra.PMCore.WebSocketLibrary.RxWebSocket

class Transmitter( var source:okhttp3.OkHttpClient,var target: BluetoothDevice, var context: Context,var token:String) : TransmitionProtocol {
    /**
     * Only the test_true and test_false branches of start set this. On the websocket path it keeps
     * its initial false.
     */
    var isUpdateSuccess:Boolean=false
        private set

    fun init(){
        establishConnection(target)
    }
    var dev: BluetoothDevice? = null
    private var rxWebSocket: RxWebSocket? = null
    /**
     * A Vi218 is created whatever target is. This one instance opens the link, turns server
     * messages into replies, and is disconnected when the socket closes.
     */
    private var reader: BaseReader = Vi218()
    private val lock:CountDownLatch= CountDownLatch(1)
    override fun start(url:String) {
        // Тестовые значения url: сразу сообщают заданный результат обновления.
        when (url) {
            "test_true" -> {
                // Blocks the calling thread for 3 seconds before reporting, so calling start on
                // the main thread stalls it.
                Thread.sleep(3000)
                isUpdateSuccess=true
                PMEngine.readerUpdateEvents.UpdateResult(isUpdateSuccess)
            }
            "test_false" -> {
                Thread.sleep(3000)
                isUpdateSuccess=false
                PMEngine.readerUpdateEvents.UpdateResult(isUpdateSuccess)
            }
            else -> {
                // Opens the reader link on the io scheduler and handles the result on the main
                // thread.
                reader.initConnectionForWebsocket(context,target)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<String> {
                            // An empty result creates no socket and reports no error, so the
                            // update silently does nothing.
                            if(it.isNotEmpty()){
                                // Must come before start_Socket, which needs rxWebSocket to be
                                // assigned.
                                init_Socket(url)
                                start_Socket()
                            }
                        },Consumer<Throwable> {
                            send_logs("WebSocket not opened: ${it.message}")
                            // Code 0 marks a failure to reach the reader, as distinct from the
                            // socket error codes 1 to 6 used below.
                            PMEngine.readerUpdateEvents.errorOccured(0,"Ошибка подключения к ридеру.")
                        })
            }
        }
    }
    fun init_Socket(url:String){
        val builder = OkHttpClient.Builder()
        // On API 16 to 21 inclusive, TLS 1.2 is forced through a wrapped socket factory and
        // connection specs. Other versions use OkHttp's defaults.
        if (Build.VERSION.SDK_INT in 16..21) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                // Null key managers, trust managers and random source make the context use the
                // platform defaults.
                sc.init(null, null, null)
                builder.sslSocketFactory(Tls12SocketFactory(sc.socketFactory))
                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()
                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                // Specs are tried in order: TLS 1.2 first, then the wider COMPATIBLE_TLS, then
                // CLEARTEXT, which permits unencrypted ws URLs.
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)
                builder.connectionSpecs(specs)

            } catch (exc: Exception) {

                // The client is still built after a failure, with whatever TLS setup was applied
                // before the exception.
                Logger.e("BaseWebService", "OkHttpTLSCompat Error while setting TLS 1.2 $exc")

            }
        }
        val client: OkHttpClient = builder.build()
        // The token is sent as a bearer Authorization header on the handshake request.
        val request: Request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        rxWebSocket = RxWebSocket(client, request)

        rxWebSocket!!.onOpen()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(Consumer<SocketOpenEvent> {
                    send_logs("WebSocket opened: ${it.toString()}")
                },Consumer<Throwable> {
                    send_logs("WebSocket not opened: ${it.message}")
                    PMEngine.readerUpdateEvents.errorOccured(1,"Ошибка открытия сокета.")
                })

        rxWebSocket!!.onClosed()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(Consumer<SocketClosedEvent> {
                    // Every close, normal or not, disconnects the reader and forwards the close
                    // code and reason through errorOccured.
                    send_logs("WebSocket closed.")
                    reader.disconnect()
                    PMEngine.readerUpdateEvents.errorOccured(it.code,it.reason)
                },Consumer<Throwable> {
                    send_logs("WebSocket not closed: ${it.message}")
                    PMEngine.readerUpdateEvents.errorOccured(1,"Ошибка закрытия сокета.")
                })

        rxWebSocket!!.onClosing()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SocketClosingEvent> {
                    send_logs("WebSocket is closing.")
                    // Answers the peer's closing notice by starting this side's close.
                    close_Socket()
                },Consumer<Throwable> {
                    send_logs("WebSocket not closing: ${it.message}")
                    PMEngine.readerUpdateEvents.errorOccured(2,"Ошибка закрытия сокета.")
                })

        rxWebSocket!!.onTextMessage()
                .subscribeOn(Schedulers.io())
                .timeout(10, TimeUnit.SECONDS)
                .subscribe(Consumer<SocketMessageEvent> {
                    // Each message is processed by the reader on a new thread, and the reply is
                    // delivered on the main thread to the shared observerRx.
                    sendRx("${it.text}")
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(observerRx)
                },Consumer<Throwable> {
                    send_logs("WebSocket not getting message: ${it.message}")
                    PMEngine.readerUpdateEvents.errorOccured(4,"Сокет не смог получить сообщение.")
                    rxWebSocket!!.close()

                })

        rxWebSocket!!.onFailure()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<SocketFailureEvent> {
                    send_logs("WebSocket failure! ${it.exception.message}")
                    // Both branches report code 5, so a failure event and a stream error look the
                    // same to listeners.
                    PMEngine.readerUpdateEvents.errorOccured(5,"Ошибка сокета.")

                },Consumer<Throwable> {
                    send_logs("WebSocket failure! ${it.message}")
                    PMEngine.readerUpdateEvents.errorOccured(5,"Ошибка сокета.")

                })
    }

    /** Подключение к редеру. */
    private fun establishConnection(device: BluetoothDevice) {
        dev = device

    }
    /** Запуск сокета. */
    private fun start_Socket(){
        rxWebSocket!!.connect()
    }
    /** Закрытие сокета. */
    private fun close_Socket(){
        rxWebSocket!!.close()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> {
                    send_logs("WebSocket close initiated. With result: ${it}")
                },Consumer<Throwable> {
                    send_logs("WebSocket close error: ${it.message}")
                })

    }
    /** Отсылка сообщения через сокет. */
    private fun send_Message(message:String){
        rxWebSocket!!.sendMessage(message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> {
                    // Runs on any emitted result, true or false, and logs the message text rather
                    // than the result.
                    send_logs("Message sent result: $message")

                },Consumer<Throwable> {
                    send_logs("Message error: ${it.message}")
                    PMEngine.readerUpdateEvents.errorOccured(6,"Ошибка отправки сообщения.")

                })
    }

    /**
     * The log line runs at once on the caller's thread. reader.sendWebSocket runs only on
     * subscription, on the scheduler chosen by the caller. The observable emits one reply and
     * completes. If sendWebSocket throws, the error goes to the subscriber's onError.
     */
    private fun sendRx(message: String): Observable<String> {
        send_logs("reseived message: $message")
        return Observable.create(ObservableOnSubscribe<String> {
                val enc = reader.sendWebSocket(message)
                it.onNext(enc)
                it.onComplete()
        })
    }

    /**
     * One observer instance serves every message. Replies go back to the server, and errors are
     * only logged, never reported to readerUpdateEvents.
     */
    private var observerRx: Observer<String> = object : Observer<String> {
        override fun onSubscribe(d: Disposable) {

        }

        override fun onError(e: Throwable) {
            send_logs("observerRx${e.message}")
        }

        override fun onNext(s: String) {
            send_Message(s)
        }

        override fun onComplete() {
            send_logs("observerRx Complete")
        }
    }
    /** Вывод логов. */
    private fun send_logs(message:String){
        // Logging happens only when BuildHelper.isDev is true.
        if(BuildHelper.isDev)Logger.d("WebSocket",message)
    }
}
