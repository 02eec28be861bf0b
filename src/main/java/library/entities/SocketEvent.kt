/*
 * Base of the socket events here; it holds only the type tag, which each subclass passes up from
 * its constructor.
 */
package library.entities

import library.SocketEventTypeEnum

/**
 * Base class of socket events
 */
 open class SocketEvent(val type: SocketEventTypeEnum) {
    override fun toString(): String {
        return "SocketEvent{" +
                "type=" + type +
                '}'
    }
}
