/*
 * Holds the fields of a command APDU that APDUHelper.PackCommandAPDU serializes: four header
 * bytes, a two-byte Lc, a two-byte Le, a data buffer, and the case that picks which of these are
 * written.
 */
package bluetooth

import org.joou.payme.UByte

class CommandAPDU {
    var byCLA: UByte? = null
        get() = field
        set(value) { field = value }
    var byINS: UByte? = null
        get() = field
        set(value) { field = value }
    var byP1: UByte? = null
        get() = field
        set(value) { field = value }
    var byP2: UByte? = null
        get() = field
        set(value) { field = value }
    /**
     * A fixed 2048-slot buffer, of which packing reads only the first Lc entries.
     */
    var strData: Array<UByte?> = arrayOfNulls(2048)
        get() = field
        set(value) { field = value }
    var byLc: Array<UByte?> = arrayOfNulls(2)
        get() = field
        set(value) { field = value }
    var byLe: Array<UByte?> = arrayOfNulls(2)
        get() = field
        set(value) { field = value }

    /**
     * When packed, CASE_1 writes only the header, CASE_2 adds Le, CASE_3 adds Lc and data, and
     * CASE_4 adds all three.
     */
    enum class CommandCaseEnum {
        CASE_1,
        CASE_2,
        CASE_3,
        CASE_4
    }

    var byCase: CommandCaseEnum? = null
        get() = field
        set(value) { field = value }

    /**
     * Lc and Le start at zero, so packing can read them with !! even if they are never set.
     */
    init {
        byLc[0] = UByte.valueOf(0)
        byLc[1] = UByte.valueOf(0)
        byLe[0] = UByte.valueOf(0)
        byLe[1] = UByte.valueOf(0)
    }
}
