/*
 * Converts a list of UByte values into a ByteArray of the same length. A null element throws
 * through !!.
 */
package bluetooth

import java.util.ArrayList

import org.joou.payme.UByte

object ArrayHelpers {
    fun ByteListToArray(list: ArrayList<UByte?>): ByteArray {
        val res = ByteArray(list.size)
        for (i in res.indices) {
            res[i] = list[i]!!.toByte()
        }
        return res
    }
}
