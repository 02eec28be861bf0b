// Stand-in for the closed native library libft_ePayPOSNDK.so (the JNI class FTPosNatives of the Feitian ePay POS SDK), which can't be had.
package com.zenlevex.epaypos.sdk.natives;

import com.zenlevex.bluetooth.epaypos.FTBluetoothEPayPos;
import com.zenlevex.bluetooth.epaypos.FTBtKeyErrCode;
import com.zenlevex.bluetooth.epaypos.FTBtKeyNativeApi;
import com.zenlevex.epaypos.sdk.api.FTPosUserErrCode;

import java.nio.ByteBuffer;

/**
 * The POS commands of FTePayPosSdkImpl, as plain static Java methods. Each returns 0 on success or
 * an FTPosUserErrCode value. The link state comes from native_OnBTKeyConnected and
 * native_OnBTKeyDisconnected. Terminal info, start and continue transaction and the transaction
 * parameters go to the device as frames through FTBluetoothEPayPos.sendAndRecvData, and return
 * what it answered. The other commands don't reach it: they answer SCARD_E_DISCONNECTED without a
 * link and SCARD_F_COMM_ERROR with one, which the callers turn into FTPosException.
 * <p>
 * Request frame: INS, data length (2 bytes, big-endian), data. Reply frame: length of the rest
 * (2 bytes), the device's result (4 bytes, an FTPosUserErrCode value), data.
 */
public class FTPosNatives {

    private static volatile boolean connected = false;

    private static final String LIBRARY_VERSION = "Java stand-in 1.0";

    public static final byte INS_GET_TERMINAL_INFO = 0x01;
    public static final byte INS_START_TRANSACTION = 0x02;
    public static final byte INS_CONTINUE_TRANSACTION = 0x03;
    public static final byte INS_SET_TRANSACTION_PARAMETERS = 0x04;

    /** How long the device may take for a command, in ms; starting a transaction waits for the card. */
    private static final int COMMAND_TIMEOUT = 5000;
    private static final int CARD_TIMEOUT = 60000;

    /**
     * Result of a command that has to go to the device.
     */
    private static int deviceCommand() {
        if (!connected) {
            return FTPosUserErrCode.SCARD_E_DISCONNECTED;
        }
        return FTPosUserErrCode.SCARD_F_COMM_ERROR;
    }

    /**
     * Sends data[0..dataLen) under ins and waits for the reply. Its data goes to buffer (when
     * given), at most outLen[0] bytes, and outLen[0] becomes its length.
     */
    private static int exchange(byte ins, byte[] data, int dataLen, int timeout, byte[] buffer, int[] outLen) {
        if (!connected) {
            return FTPosUserErrCode.SCARD_E_DISCONNECTED;
        }
        byte[] frame = new byte[3 + dataLen];
        frame[0] = ins;
        frame[1] = (byte) (dataLen >> 8);
        frame[2] = (byte) dataLen;
        System.arraycopy(data, 0, frame, 3, dataLen);

        byte[] reply = new byte[10240];
        int[] replyLen = new int[1];
        // The context is needed only before the first connect.
        int ret = FTBluetoothEPayPos.sendAndRecvData(null, frame, frame.length, reply, replyLen, timeout);
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue()) {
            for (FTBtKeyErrCode code : FTBtKeyErrCode.values()) {
                if (code.getValue() == ret) {
                    return FTPosUserErrCode.matchErrorCode(code);
                }
            }
            return FTPosUserErrCode.SCARD_F_COMM_ERROR;
        }

        int result = ByteBuffer.wrap(reply, 2, 4).getInt();
        if (result != FTPosUserErrCode.SCARD_S_SUCCESS) {
            return result;
        }
        int length = replyLen[0] - 6;
        if (buffer != null) {
            if (length > Math.min(outLen[0], buffer.length)) {
                return FTPosUserErrCode.SCARD_E_INSUFFICIENT_BUFFER;
            }
            System.arraycopy(reply, 6, buffer, 0, length);
            outLen[0] = length;
        }
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    /**
     * FTBtKeyNativeApi.native_dataAnalyzer of the same library: whether buffer[0..size) is a whole
     * reply frame (JNI_RECV_DATA_SUCCESS), its beginning (JNI_RECV_DATA_INCOMPLETE) or no reply
     * frame (JNI_RECV_DATA_ERR).
     */
    public static int analyzeReply(byte[] buffer, int size) {
        if (size < 2) {
            return FTBtKeyNativeApi.JNI_RECV_DATA_INCOMPLETE;
        }
        int length = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        if (length < 4 || size > 2 + length) {
            return FTBtKeyNativeApi.JNI_RECV_DATA_ERR;
        }
        return size == 2 + length ? FTBtKeyNativeApi.JNI_RECV_DATA_SUCCESS : FTBtKeyNativeApi.JNI_RECV_DATA_INCOMPLETE;
    }

    // --- library and link state ---

    public static int native_Finalize() {
        connected = false;
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    /**
     * address is the device's "AA:BB:CC:DD:EE:FF" as bytes.
     */
    public static int native_OnBTKeyConnected(byte[] address) {
        if (address == null) {
            return FTPosUserErrCode.SCARD_E_INVALID_PARAMETER;
        }
        connected = true;
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    public static int native_OnBTKeyDisconnected() {
        connected = false;
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    public static int native_GetLibraryVersion(byte[] buffer, int[] dataLen) {
        byte[] version = LIBRARY_VERSION.getBytes();
        if (buffer == null || dataLen == null) {
            return FTPosUserErrCode.SCARD_E_INVALID_PARAMETER;
        }
        if (buffer.length < version.length) {
            return FTPosUserErrCode.SCARD_E_INSUFFICIENT_BUFFER;
        }
        System.arraycopy(version, 0, buffer, 0, version.length);
        dataLen[0] = version.length;
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    // The handlers themselves are kept by FTePayPosSdkImpl; the library calls its static
    // eventCallback, DEKCallback and INTERCallback.
    public static int native_SetEventHandler() {
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    public static int native_SetDEKHandler() {
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    public static int native_SetInteractionPointHandler() {
        return FTPosUserErrCode.SCARD_S_SUCCESS;
    }

    // --- transaction ---

    /**
     * request holds the tags asked for, e.g. {1F 79} for the serial; the reply holds them as TLV.
     */
    public static int native_GetTerminalInfo(int devType, byte[] request, int attributes, byte[] buffer, int[] dataLen) {
        return exchange(INS_GET_TERMINAL_INFO, request, request.length, COMMAND_TIMEOUT, buffer, dataLen);
    }

    /**
     * command is the length of data (the transaction TLV); timeout is not a time.
     */
    public static int native_StartTransaction(int devType, byte[] data, int command, byte[] buffer, int[] dataLen, int timeout) {
        return exchange(INS_START_TRANSACTION, data, command, CARD_TIMEOUT, buffer, dataLen);
    }

    /**
     * command is the length of data: the host's answer (e.g. 8A 02 30 30), or 0 to go on after an
     * interaction point.
     */
    public static int native_ContinueTransaction(int devType, byte[] data, int command, byte[] buffer, int[] dataLen, int timeout) {
        return exchange(INS_CONTINUE_TRANSACTION, data, command, COMMAND_TIMEOUT, buffer, dataLen);
    }

    public static int native_SetTransactionParameters(byte[] data, int drlEnable) {
        return exchange(INS_SET_TRANSACTION_PARAMETERS, data, data.length, COMMAND_TIMEOUT, null, null);
    }

    public static int native_SetInteractionPointResponse(byte[] response, byte responseType) {
        return deviceCommand();
    }

    public static int native_ForceTerminate() {
        return deviceCommand();
    }

    // --- keys ---

    public static int native_ImportDukptKey(int devType, byte[] keySetName, byte keySetNameLen, byte[] keySetSecret,
                                            byte keySetSecretLen, byte[] dukptKey, byte keyType, byte[] ksn,
                                            byte keyGroup, byte vppRule, byte kfRule) {
        return deviceCommand();
    }

    public static int native_SelectKeyGroup(int devType, byte keyGroup) {
        return deviceCommand();
    }

    public static int native_SetKSN(int devType, byte keyGroup, byte[] ksn, int ksnLen) {
        return deviceCommand();
    }

    public static int native_GetKSN(int devType, byte keyGroup, byte[] ksnOut) {
        return deviceCommand();
    }

    public static int native_IncreaseKSN(int devType, byte keyGroup) {
        return deviceCommand();
    }

    public static int native_SetCryptoMechanism(byte[] data, int lenPerEncryption, int keyGroup) {
        return deviceCommand();
    }

    public static int native_UpdateAdminPwd(int devType, byte[] oldPwd, int oldPwdLen, byte[] newPwd, int newPwdLen, int minLen) {
        return deviceCommand();
    }

    // --- terminal and EMV parameters ---

    public static int native_SetTerminalProperty(int devType, byte[] data, int len) {
        return deviceCommand();
    }

    public static int native_SetNotifyEvents(int devType, byte[] data, int len) {
        return deviceCommand();
    }

    public static int native_SetICS(int devType, byte[] data, int len, byte options) {
        return deviceCommand();
    }

    public static int native_SetOutputTemplate(int devType, byte[] data, int options) {
        return deviceCommand();
    }

    public static int native_ClearOutputTemplate(int devType) {
        return deviceCommand();
    }

    public static int native_SetAcquirerData(int devType, byte[] data, int len, int options) {
        return deviceCommand();
    }

    public static int native_AddAppParameters(int devType, byte[] data, int len, int options) {
        return deviceCommand();
    }

    public static int native_DeleteAppParameters(int devType, int options) {
        return deviceCommand();
    }

    public static int native_AddEntryPointParameters(int devType, byte[] data, int len) {
        return deviceCommand();
    }

    public static int native_DeleteEntryPointParameters(int devType, byte index) {
        return deviceCommand();
    }

    public static int native_AddDRL(int devType, byte[] data, int len) {
        return deviceCommand();
    }

    public static int native_DeleteDRL(int devType, byte[] ids, byte count) {
        return deviceCommand();
    }

    public static int native_DeleteAllDRL(int devType) {
        return deviceCommand();
    }

    public static int native_AddCAPubKey(int devType, byte[] data, int len) {
        return deviceCommand();
    }

    public static int native_DeleteCAPubKey(int devType, byte[] data, byte action, int keyId) {
        return deviceCommand();
    }

    public static int native_SetDET(int devType, byte[] appParams, int appParamsLen, int det) {
        return deviceCommand();
    }

    public static int native_SetInteractionPoint(byte[] data, byte idx, int everyLen) {
        return deviceCommand();
    }

    public static int native_SetCRL(byte[] data, int lenPerCRL) {
        return deviceCommand();
    }

    public static int native_SetExceptionList(byte[] data, int lenPerExceptionList) {
        return deviceCommand();
    }

    public static int native_ClearTornTransRecord() {
        return deviceCommand();
    }

    public static int native_SetTermTransLogTemplate(byte[] data, int lenPerTermTransLog) {
        return deviceCommand();
    }

    public static int native_ClearTermTransLog() {
        return deviceCommand();
    }

    public static int native_GetOfflineTransDetail(byte recordNo, byte[] buffer, int[] dataLen) {
        return deviceCommand();
    }

    public static int native_BatchDataCapture(byte readTurn, byte[] buffer, int[] dataLen) {
        return deviceCommand();
    }

    // --- device data, firmware and self tests ---

    public static int native_GetFirmareVersion(byte[] buffer, int[] dataLen) {
        return deviceCommand();
    }

    public static int native_UpdateFirmware(int devType, byte[] data, int crc) {
        return deviceCommand();
    }

    public static int native_SetVendorData(int devType, byte[] data, int cmdMode) {
        return deviceCommand();
    }

    public static int native_SetLanguageData(int devType, byte[] data, int lenPerTemplate) {
        return deviceCommand();
    }

    public static int native_SetLogo(int devType, byte[] data, int attributes, int size, int imgType) {
        return deviceCommand();
    }

    public static int native_CheckLCD(byte[] data, int safetyLevel) {
        return deviceCommand();
    }

    public static int native_CheckLED() {
        return deviceCommand();
    }

    public static int native_CheckBuzzer() {
        return deviceCommand();
    }
}
