/*
 * A Reactive Streams subscriber that logs the subscription, each SocketEvent, completion and
 * errors under the given tag. It logs only when BuildHelper.isDev is set.
 */
package library

import library.entities.SocketEvent

import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

import ru.elsatra.PMCore.Helpers.BuildHelper
import ru.elsatra.PMCore.Logger

class RxWebSocketLogger(tag: String): Subscriber<SocketEvent> {
    private val TAG = "$tag: "

    override fun onComplete() {
        if (BuildHelper.isDev) {
            Logger.d(TAG, "Complete")
        }
    }

    override fun onError(e: Throwable) {
        if (BuildHelper.isDev) {
            Logger.e(TAG, "Error")
            Logger.e(TAG, e.message)
            e.printStackTrace()
        }
    }

    override fun onSubscribe(s: Subscription) {
        // Requests unbounded demand, so this subscriber never holds back the publisher, even in
        // builds where nothing is logged.
        s.request(Long.MAX_VALUE)
        if(BuildHelper.isDev) {
            Logger.e(TAG, "Subscribe")
        }
    }

    override fun onNext(socketEvent: SocketEvent) {
        if (BuildHelper.isDev) {
            Logger.d(TAG, "Next")
            Logger.d(TAG, socketEvent.toString())
        }
    }
}
