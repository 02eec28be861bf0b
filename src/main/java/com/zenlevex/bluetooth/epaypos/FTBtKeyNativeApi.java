/*
 * Declares received-data status codes and static native entry points for received data, connection
 * changes and data analysis, implemented in native code through JNI.
 */
package com.zenlevex.bluetooth.epaypos;

public class FTBtKeyNativeApi {
    public static final int JNI_RECV_DATA_SUCCESS = 0x00;
    public static final int JNI_RECV_DATA_INCOMPLETE = 0x01;
    public static final int JNI_RECV_DATA_ERR = 0x02;

    public static native int native_recvData(byte[] buffer, int offset);

    public static native int native_connectChange(int status);

    public static native int native_dataAnalyzer(byte[] buffer, int size);

}
