/*
 * Holds a response APDU. byLr counts the valid bytes in strData, and packing appends the status
 * bytes SW1 and SW2 after them.
 */
package bluetooth

class ResponseAPDU {
    var byLr: Int = 0
        get() = field
        set(value) { field = value }
    var strData: ByteArray = ByteArray(2048)
        get() = field
        set(value) { field = value }
    var bySW1: Byte = 0
    get() = field
    set(value) { field = value }
    var bySW2: Byte = 0
        get() = field
    set(value) { field = value }
}
