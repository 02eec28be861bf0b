/*
 * Carries one received socket message as either text or binary bytes, with its base type fixed to
 * MESSAGE.
 */
package library.entities

import library.SocketEventTypeEnum

import okio.ByteString

/**
 * Event, calls when source socket receives a message
 */
class SocketMessageEvent : SocketEvent {
    /**
     * Exactly one of text and bytes is non-null, set by whichever constructor ran; isText is true
     * only when bytes is null.
     */
    val text: String?
    val bytes: ByteString?

    val isText: Boolean
        get() = bytes == null

    constructor(message: String) : super(SocketEventTypeEnum.MESSAGE) {
        this.text = message
        this.bytes = null
    }

    constructor(bytes: ByteString) : super(SocketEventTypeEnum.MESSAGE) {
        this.text = null
        this.bytes = bytes
    }

    override fun toString(): String {
        return "SocketMessageEvent{" +
                "text='" + text + '\'' +
                ", bytes=" + bytes +
                '}'
    }
}
