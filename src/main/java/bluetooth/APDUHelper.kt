/*
 * Turns APDU objects into flat byte arrays. PackCommandAPDU gathers a CommandAPDU's four header
 * bytes into a list, adds the Lc, data and Le bytes that its case calls for, and then converts the
 * list with ArrayHelpers.ByteListToArray. PackResponseAPDU copies the response data and appends
 * the two status bytes.
 */
package bluetooth

import java.util.ArrayList

import org.joou.payme.UByte

class APDUHelper {
    fun PackCommandAPDU(capdu: CommandAPDU): ByteArray? {
        val byteList: ArrayList<UByte?> = ArrayList()

        byteList.add(capdu.byCLA)
        byteList.add(capdu.byINS)
        byteList.add(capdu.byP1)
        byteList.add(capdu.byP2)

        // Lc holds the data length as two bytes, high byte first
        val dataLen = (capdu.byLc[0]!!.toInt() * 0x100) + capdu.byLc[1]!!.toInt()

        // byCase decides which fields follow the header, and a null case returns null. For
        // example, CASE_3 with Lc = [0x00, 0x03] writes 4 + 2 + 3 = 9 bytes.
        when(capdu.byCase) {
            CommandAPDU.CommandCaseEnum.CASE_1 -> {

            }
            CommandAPDU.CommandCaseEnum.CASE_2 -> {
                for (i in 0..1) {
                    byteList.add(capdu.byLe[i])
                }
            }
            CommandAPDU.CommandCaseEnum.CASE_3 -> {
                for (i in 0..1) {
                    byteList.add(capdu.byLc[i])
                }
                // dataLen must not exceed the size of strData, because each index up to dataLen -
                // 1 is read.
                for (i in 0 until dataLen) {
                    byteList.add(capdu.strData[i])
                }
            }
            CommandAPDU.CommandCaseEnum.CASE_4 -> {
                for (i in 0..1) {
                    byteList.add(capdu.byLc[i])
                }
                for (i in 0 until dataLen) {
                    byteList.add(capdu.strData[i])
                }
                for (i in 0..1) {
                    byteList.add(capdu.byLe[i])
                }
            }
            else -> {
                return null
            }
        }

        return ArrayHelpers.ByteListToArray(byteList)
    }

    /**
     * The result is byLr data bytes followed by SW1 and SW2. For example, byLr = 3 gives a 5-byte
     * array with the status bytes at indices 3 and 4.
     */
    fun PackResponseAPDU(rapdu: ResponseAPDU): ByteArray {
        val bytes: ByteArray = ByteArray(2 + rapdu.byLr)
        System.arraycopy(rapdu.strData, 0, bytes, 0, rapdu.byLr)
        bytes.set(rapdu.byLr, rapdu.bySW1)
        bytes.set(rapdu.byLr + 1, rapdu.bySW2)
        return bytes
    }
}
