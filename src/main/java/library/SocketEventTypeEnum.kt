package library

/**
 * Kinds of socket events
 */
enum class SocketEventTypeEnum {
    OPEN,
    CLOSING,
    CLOSED,
    FAILURE,
    MESSAGE
}
