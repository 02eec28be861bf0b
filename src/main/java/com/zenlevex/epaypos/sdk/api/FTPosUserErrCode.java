/*
 * Holds int error codes in the 0x8010xxxx range and translates Bluetooth key errors into them. A
 * caller passes an FTBtKeyErrCode to matchErrorCode and gets back one of these constants, so
 * several distinct Bluetooth failures collapse onto the same code. Some constants share a value,
 * so code comparing against them cannot tell those names apart.
 */
package com.zenlevex.epaypos.sdk.api;

import com.zenlevex.bluetooth.epaypos.FTBtKeyErrCode;

public class FTPosUserErrCode {

    /**
     * Every nonzero constant here has its top bit set, so as a Java int it is negative;
     * 0x80100002, for example, prints in decimal as -2146435070.
     */
    public static final int SCARD_S_SUCCESS = 0x00000000;
    public static final int SCARD_E_CANCELLED = 0x80100002;
    public static final int SCARD_E_CANT_DISPOSE = 0x8010000E;
    public static final int SCARD_E_INSUFFICIENT_BUFFER = 0x80100008;
    public static final int SCARD_E_INVALID_ATR = 0x80100015;
    public static final int SCARD_E_INVALID_HANDLE = 0x80100003;
    public static final int SCARD_E_INVALID_PARAMETER = 0x80100004;
    public static final int SCARD_E_INVALID_TARGET = 0x80100005;
    public static final int SCARD_E_NO_MEMORY = 0x80100006;
    public static final int SCARD_F_WAITED_TOO_LONG = 0x80100007;
    /**
     * Shares 0x80100006 with SCARD_E_NO_MEMORY, so an equality test cannot distinguish the two.
     */
    public static final int SCARD_E_PHONE_BT_CLOSE = 0x80100006;
    /**
     * Has the value 0x80100007, the same as SCARD_F_WAITED_TOO_LONG.
     */
    public static final int SCARD_E_BT_STATE_CONNECTING = 0x80100007;
    public static final int SCARD_W_UNSUPPORTED_CARD = 0x80100065;
    public static final int SCARD_W_UNRESPONSIVE_CARD = 0x80100066;
    public static final int SCARD_W_UNPOWERED_CARD = 0x80100067;
    public static final int SCARD_W_RESET_CARD = 0x80100068;
    public static final int SCARD_W_REMOVED_CARD = 0x80100069;
    public static final int SCARD_W_SECURITY_VIOLATION = 0x8010006A;
    public static final int SCARD_W_WRONG_CHV = 0x8010006B;
    public static final int SCARD_W_CHV_BLOCKED = 0x8010006C;
    public static final int SCARD_W_EOF = 0x8010006D;
    public static final int SCARD_W_CANCELLED_BY_USER = 0x8010006E;
    public static final int SCARD_W_CARD_NOT_AUTHENTICATED = 0x8010006F;
    public static final int SCARD_F_INTERNAL_ERROR = 0x80100001;
    /**
     * Shares 0x80100003 with SCARD_E_INVALID_HANDLE.
     */
    public static final int SCARD_E_DISCONNECTED = 0x80100003;
    /**
     * Shares 0x80100005 with SCARD_E_INVALID_TARGET.
     */
    public static final int SCARD_E_FAIL_TO_CONNECT = 0x80100005;
    public static final int SCARD_F_UNKNOWN_ERROR = 0x80100014;
    public static final int SCARD_F_COMM_ERROR = 0x80100013;
    public static final int SCARD_E_INVALID_VALUE = 0x80100011;
    public static final int SCARD_E_SYSTEM_CANCELLED = 0x80100012;
    public static final int SCARD_E_PROTO_MISMATCH = 0x8010000F;
    public static final int SCARD_E_NOT_READY = 0x80100010;
    public static final int SCARD_E_UNKNOWN_CARD = 0x8010000D;
    public static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
    public static final int SCARD_E_SHARING_VIOLATIO = 0x8010000B;
    public static final int SCARD_E_TIMEOUT = 0x8010000A;
    public static final int SCARD_E_UNKNOWN_READER = 0x80100009;
    public static final int SCARD_E_NOT_TRANSACTED = 0x80100016;
    public static final int SCARD_E_READER_UNAVAILABLE = 0x80100017;
    public static final int SCARD_P_SHUTDOWN = 0x80100018;
    public static final int SCARD_E_PCI_TOO_SMALL = 0x80100019;
    public static final int SCARD_E_READER_UNSUPPORTED = 0x8010001A;
    public static final int SCARD_E_DUPLICATE_READER = 0x8010001B;
    public static final int SCARD_E_CARD_UNSUPPORTED = 0x8010001C;
    public static final int SCARD_E_NO_SERVICE = 0x8010001D;
    public static final int SCARD_E_SERVICE_STOPPED = 0x8010001E;
    public static final int SCARD_E_UNEXPECTED = 0x8010001F;
    /**
     * Has the same value, 0x8010001F, as SCARD_E_UNEXPECTED.
     */
    public static final int SCARD_E_UNSUPPORTED_FEATURE = 0x8010001F;
    public static final int SCARD_E_ICC_INSTALLATION = 0x80100020;
    public static final int SCARD_E_ICC_CREATEORDER = 0x80100021;
    public static final int SCARD_E_DIR_NOT_FOUND = 0x80100023;
    public static final int SCARD_E_FILE_NOT_FOUND = 0x80100024;
    public static final int SCARD_E_NO_DIR = 0x80100025;
    public static final int SCARD_E_NO_FILE = 0x80100026;
    public static final int SCARD_E_NO_ACCESS = 0x80100027;
    public static final int SCARD_E_WRITE_TOO_MANY = 0x80100028;
    public static final int SCARD_E_BAD_SEEK = 0x80100029;
    public static final int SCARD_E_INVALID_CHV = 0x8010002A;
    public static final int SCARD_E_UNKNOWN_RES_MNG = 0x8010002B;
    public static final int SCARD_E_NO_SUCH_CERTIFICATE = 0x8010002C;
    public static final int SCARD_E_CERTIFICATE_UNAVAILABLE = 0x8010002D;
    public static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
    public static final int SCARD_E_COMM_DATA_LOST = 0x8010002F;
    public static final int SCARD_E_NO_KEY_CONTAINER = 0x80100030;
    public static final int SCARD_E_SERVER_TOO_BUSY = 0x80100031;


    /**
     * Alias of SCARD_E_CANCELLED, 0x80100002; matchErrorCode returns it whether BLE or classic
     * Bluetooth is not supported.
     */
    public static final int SCARD_E_NOT_SUPPORT_BLE = SCARD_E_CANCELLED;


    /**
     * Maps one Bluetooth key error to a code from this class with a switch; any enum constant not
     * listed falls to default and yields SCARD_F_INTERNAL_ERROR. Passing null throws
     * NullPointerException, since a switch on an enum dereferences its argument.
     */
    public static int matchErrorCode(final FTBtKeyErrCode key_err_code) {

        int match_err_code;
        switch (key_err_code) {
            // A broken connection and no connection at all both give SCARD_E_DISCONNECTED, so the
            // result does not say which happened.
            case FT_BTkey_CONNECTION_BROKEN:
                match_err_code = SCARD_E_DISCONNECTED;
                break;
            case FT_BTkey_PARA_ERR:
                match_err_code = SCARD_E_INVALID_PARAMETER;
                break;
            // An existing connection is reported as SCARD_E_BT_STATE_CONNECTING, 0x80100007.
            case FT_BTKey_ALREADY_CONNECTED:
                match_err_code = SCARD_E_BT_STATE_CONNECTING;
                break;
            case FT_BTkey_CONNECT_FAILED:
                match_err_code = SCARD_E_FAIL_TO_CONNECT;
                break;
            // Failing to find the device and a receive timeout both map to SCARD_E_TIMEOUT,
            // 0x8010000A.
            case FT_BTkey_FIND_DEVICE_FAILED:
                match_err_code = SCARD_E_TIMEOUT;
                break;
            case FT_BTkey_NOT_CONNECTED:
                match_err_code = SCARD_E_DISCONNECTED;
                break;
            case FT_BTkey_BLE_NOT_SUPPORT:
            case FT_BTkey_BT_NOT_SUPPORT:
                match_err_code = SCARD_E_NOT_SUPPORT_BLE;
                break;
            // Bluetooth being off yields SCARD_E_NO_MEMORY; for example FT_BTkey_BT_NOT_ENABLED
            // returns 0x80100006, which is also the value of SCARD_E_PHONE_BT_CLOSE.
            case FT_BTkey_BT_NOT_ENABLED:
                match_err_code = SCARD_E_NO_MEMORY;
                break;
            case FT_BTkey_RECV_DATA_TIMEOUT:
                match_err_code = SCARD_E_TIMEOUT;
                break;
            default:
                match_err_code = SCARD_F_INTERNAL_ERROR;
        }

        return match_err_code;
    }
}
