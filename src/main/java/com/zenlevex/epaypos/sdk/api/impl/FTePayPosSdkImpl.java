/*
 * Connects an app to a card payment terminal. Bluetooth scanning and connecting go through
 * FTBluetoothEPayPos and report their outcome later through FTPosCallback objects. All the key,
 * configuration, transaction and diagnostic methods are blocking wrappers around FTPosNatives
 * calls. The expected order is getInstance, then initialize, then scanDevice and connectDevice;
 * the connect listener tells the native layer when the link comes up or drops. The set*Handler
 * methods keep callbacks in static fields, which the static eventCallback, DEKCallback and
 * INTERCallback methods read when forwarding; Finalize clears those fields.
 */
package com.zenlevex.epaypos.sdk.api.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.zenlevex.bluetooth.epaypos.FTBluetoothEPayPos;
import com.zenlevex.bluetooth.epaypos.FTBtKeyErrCode;
import com.zenlevex.bluetooth.epaypos.IFTConnectEventCallback;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;
import com.zenlevex.epaypos.sdk.api.FTDEKCallback;
import com.zenlevex.epaypos.sdk.api.FTEventCallback;
import com.zenlevex.epaypos.sdk.api.FTIPRCallback;
import com.zenlevex.epaypos.sdk.api.FTPosCallback;
import com.zenlevex.epaypos.sdk.api.FTPosException;
import com.zenlevex.epaypos.sdk.api.FTPosUserErrCode;
import com.zenlevex.epaypos.sdk.api.IFTePayPosSdkInterface;
import com.zenlevex.epaypos.sdk.natives.FTPosNatives;

import java.util.ArrayList;
import java.util.List;

import static com.zenlevex.epaypos.sdk.natives.FTPosNatives.*;

/**
 * Single access point for the payment device. Each device operation passes mDeviceType to
 * FTPosNatives. Any non-zero native result is rethrown as FTPosException carrying that same code,
 * with an empty message. Argument checks throw SCARD_E_INVALID_PARAMETER before any native call.
 */
public class FTePayPosSdkImpl implements IFTePayPosSdkInterface {
    private static final String TAG = FTePayPosSdkImpl.class.getSimpleName();

    /**
     * Created lazily by getInstance; the private constructor makes that the only way to get an
     * instance.
     */
    private static FTePayPosSdkImpl instance = null;
    /**
     * Stays null until initialize runs; every Bluetooth method checks it for null and skips the
     * Bluetooth call if it is.
     */
    private FTBluetoothEPayPos ftBluetoothPayPos;

    /**
     * Only scanDevice assigns this, and only after rejecting every type except
     * DEVICE_TYPE_BLUETOOTH, so in this class it always holds the Bluetooth type.
     */
    private int mDeviceType = DEVICE_TYPE_BLUETOOTH;

    /**
     * Replaced on every scanDevice call, so only the most recent caller receives device reports
     * and the stop report from btScanCallback.
     */
    private FTPosCallback<Integer, FTBluetoothDevice> mScanCallback = null;
    /**
     * Kept so mConnectEventCallback can report connects and disconnects that happen after
     * connectDevice has returned.
     */
    private FTPosCallback<Integer, Void> mConnectDeviceCallback = null;

    /**
     * These are static so the static forwarding methods near the end of the class can reach them
     * without an instance.
     */
    private static FTEventCallback mFtEventCallback = null;
    private static FTDEKCallback mFtDEKCallback = null;
    private static FTIPRCallback mFtIPRCallback = null;

    private Context mContext = null;

    private FTePayPosSdkImpl() {
    }

    /**
     * Synchronized so that two threads making the first call at the same time still share a single
     * instance.
     */
    public synchronized static FTePayPosSdkImpl getInstance() {
        if (instance == null) {
            instance = new FTePayPosSdkImpl();
        }
        return instance;
    }

    @Override
    public void initialize(Context context) {
        // Must run before scanDevice, connectDevice, stopScanDevice or disconnectDevice; until it
        // does, those methods skip their Bluetooth work.
        mContext = context;
        ftBluetoothPayPos = FTBluetoothEPayPos.getInstance(context);
        ftBluetoothPayPos.btCommLib_Initialize();
    }

    @Override
    public void Finalize() {
        // The native layer is shut down first, then the handlers are cleared. After that, any late
        // event, DEK or interaction-point callback finds null and is dropped.
        native_Finalize();

        mFtEventCallback = null;
        mFtDEKCallback = null;
        mFtIPRCallback = null;

        if (ftBluetoothPayPos != null) {
            ftBluetoothPayPos.btCommLib_Finalize();
        }
    }

    /**
     * Holds the addresses reported during the current scan so each device is passed to
     * mScanCallback only once; btScanCallback clears it when a scan starts and when it stops.
     */
    private List<String> scanDevList = new ArrayList<>();

    @Override
    public void scanDevice(Context context,
                           int devType,
                           int scanTimeouts,
                           FTPosCallback<Integer, FTBluetoothDevice> callback) {

        // Unsupported types are reported through the callback with status
        // SCARD_E_INVALID_PARAMETER rather than thrown, and the stored callback and device type
        // are left unchanged.
        if (devType != DEVICE_TYPE_BLUETOOTH) {
            callback.onResult(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER, 0, null);
            return;
        }

        mScanCallback = callback;
        // Saved here so the native calls further down use this device type.
        mDeviceType = devType;

        if (ftBluetoothPayPos != null) {
            // Starts a BT4 scan limited by scanTimeouts; btScanCallback then receives the start,
            // per-device and stop notifications.
            FTBtKeyErrCode errCode = ftBluetoothPayPos.btCommLib_StartScan(
                    FTBluetoothEPayPos.FT_COMMTYPE_BT4,
                    scanTimeouts,
                    btScanCallback);
            // A failed start is mapped to a user error code and reported with a null second
            // argument; the success report below is then skipped.
            if (errCode != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                mScanCallback.onResult(
                        FTPosUserErrCode.matchErrorCode(errCode),
                        null, null);
                return;
            }
        }

        // The second argument is the scan phase. It is 0 here for "started", 1 for each device
        // found and -1 for "stopped" in btScanCallback. If initialize has not run, the Bluetooth
        // scan is skipped but this report is still sent.
        mScanCallback.onResult(0, 0, null);
    }

    @Override
    public void stopScanDevice() {
        if (ftBluetoothPayPos != null) {
            ftBluetoothPayPos.btCommLib_StopScan();
        }
    }

    @Override
    public void connectDevice(Context context,
                              FTBluetoothDevice device,
                              FTPosCallback<Integer, Void> callback) {
        // A null device is reported through the callback, and any callback stored earlier stays in
        // place.
        if (device == null) {
            callback.onResult(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER, null, null);
            return;
        }

        // Stored before the connect attempt so that a connect event fired during btCommLib_Connect
        // already finds it.
        mConnectDeviceCallback = callback;

        if (ftBluetoothPayPos != null) {
            FTBtKeyErrCode errCode = ftBluetoothPayPos.btCommLib_Connect(
                    FTBluetoothEPayPos.FT_COMMTYPE_BT4,
                    device,
                    mConnectEventCallback);
            // Only a failed start is reported here. Success is reported later by
            // mConnectEventCallback with (0, 0, null), and a disconnect with (0, 1, null).
            if (errCode != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                callback.onResult(
                        FTPosUserErrCode.matchErrorCode(errCode),
                        null, null);
            }
        }

    }

    @Override
    public void disconnectDevice() {
        if (ftBluetoothPayPos != null) {
            ftBluetoothPayPos.btCommLib_Disconnect();
        }
    }

    @Override
    public void importDukptKey(String keySetName,
                               String keySetSecret,
                               byte[] dukptKey,
                               int keyType,
                               byte[] ksn,
                               int keyGroup,
                               int VPPRule,
                               int KFRule) throws FTPosException {

        // Both strings must be non-null and exactly 8 characters long; the checks run before any
        // bytes are converted.
        if (keySetName == null || keySetSecret == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        if (keySetName.length() != 8 || keySetSecret.length() != 8) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // The key must be exactly 16 bytes and the ksn exactly 10 bytes, or the call throws
        // without reaching the device.
        if (dukptKey == null || dukptKey.length != 16) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        if (ksn == null || ksn.length != 10) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // getBytes uses the platform default charset, so a name with non-ASCII characters can
        // produce more than 8 bytes even though it passed the 8-character check; the byte length
        // is sent as a single byte.
        byte[] setName = keySetName.getBytes();
        byte[] setSecret = keySetSecret.getBytes();

        // Each int option is cut to its low 8 bits before the call. For example, keyGroup 0x1FF
        // becomes 0xFF, which is -1 as a Java byte, and 300 becomes 44.
        int result = native_ImportDukptKey(mDeviceType,
                setName,
                (byte) setName.length,
                setSecret,
                (byte) setSecret.length,
                dukptKey,
                (byte) (keyType & 0xFF) ,
                ksn,
                (byte) (keyGroup & 0xFF),
                (byte) (VPPRule & 0xFF),
                (byte) (KFRule & 0xFF));

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void selectKeyGroup(int keyGroup)
            throws FTPosException {

        // Only the low 8 bits of keyGroup reach the device, so 256 selects the same group as 0.
        int result = native_SelectKeyGroup(mDeviceType, (byte) (keyGroup & 0xFF));
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setKSN(byte[] ksn, int lenPerEncryption, int keyGroup) throws FTPosException {

        if (ksn == null || ksn.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER, "");
        }

        // The length passed is the larger of lenPerEncryption and the array length. A 10-byte ksn
        // with lenPerEncryption 8 sends 10; with lenPerEncryption 20 it sends 20.
        int ksnLen = lenPerEncryption < ksn.length ? ksn.length : lenPerEncryption;
        int result = native_SetKSN(mDeviceType,
                (byte) (keyGroup & 0xFF),
                ksn,
                ksnLen);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public byte[] getKSN(int keyGroup) throws FTPosException {
        // The native call fills this fixed 10-byte buffer, and the whole buffer is returned as it
        // is.
        byte[] ksn = new byte[10];
        int result = native_GetKSN(mDeviceType,
                (byte) (keyGroup & 0xFF),
                ksn);

        if (result != 0) {
            throw new FTPosException(result, "");
        }

        return ksn;
    }

    @Override
    public void increaseKSN(int keyGroup) throws FTPosException {

        int result = native_IncreaseKSN(mDeviceType,
                (byte) (keyGroup & 0xFF));

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setTerminalProperty(byte[] data, int autoIncreaseKSN) throws FTPosException {

        // At least 3 bytes are required here, unlike the non-empty check most of the other setters
        // use.
        if (data == null || data.length < 3) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetTerminalProperty(mDeviceType,
                data,
                autoIncreaseKSN);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setCryptoMechanism(byte[] data, int encryptMechanism, int keyGroup) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER, "");
        }

        // This call takes no device type argument, and keyGroup is passed as a full int without
        // byte masking.
        int result = native_SetCryptoMechanism(data,
                encryptMechanism,
                keyGroup);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setNotifyEvents(byte[] data, int eventsMask) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetNotifyEvents(mDeviceType,
                data,
                eventsMask);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setICS(byte[] data, int lenPerICS, int keyGroup) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetICS(mDeviceType,
                data,
                lenPerICS,
                (byte) (keyGroup & 0xFF));

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setOutputTemplate(byte[] data, int options) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetOutputTemplate(mDeviceType, data, options);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void clearOutputTemplate() throws FTPosException {

        int result = native_ClearOutputTemplate(mDeviceType);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setAcquirerData(byte[] data, int lenPerTemplate, int options) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // The same max rule as setKSN applies. For example, 40 bytes of data with lenPerTemplate
        // 16 sends 40, while lenPerTemplate 64 sends 64.
        int templateLen = lenPerTemplate < data.length ? data.length : lenPerTemplate;
        int result = native_SetAcquirerData(mDeviceType,
                data,
                templateLen,
                options);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void addAppParameters(byte[] data, int lenPerParameter, int options) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // lenPerParameter is passed through unchanged; only emptiness of data is checked here.
        int result = native_AddAppParameters(mDeviceType,
                data,
                lenPerParameter,
                options);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void deleteAppParameters(int options) throws FTPosException {

        int result = native_DeleteAppParameters(mDeviceType, options);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void addEntryPointParameters(byte[] data, int lenPerParameter) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_AddEntryPointParameters(mDeviceType,
                data,
                lenPerParameter);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void deleteEntryPointParameters(int kernelId) throws FTPosException {

        // Only the low 8 bits of kernelId are sent.
        int result = native_DeleteEntryPointParameters(mDeviceType,
                (byte) (kernelId & 0xFF));

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void addDRL(byte[] data, int lenPerDRL) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER, "");
        }

        int result = native_AddDRL(mDeviceType,
                data,
                lenPerDRL);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void deleteDRL(int drlId) throws FTPosException {

        // Only ids from 1 to 16 are accepted; 0, negative values and 17 or more throw before the
        // device is contacted.
        if (drlId > 16 || drlId < 1) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER, "");
        }

        // The native delete takes an array of ids plus a count, so one id is wrapped in a
        // one-element array with the count set to 1.
        byte[] drlIdBuf = new byte[1];
        drlIdBuf[0] = (byte) (drlId & 0xFF);

        int result = native_DeleteDRL(mDeviceType,
                drlIdBuf,
                (byte) 0x01);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void deleteAllDRL() throws FTPosException {

        // Removes every DRL entry in one call, with no id check.
        int result = native_DeleteAllDRL(mDeviceType);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void addCAPubKey(byte[] data, int lenPerCAPubKey) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_AddCAPubKey(mDeviceType,
                data,
                lenPerCAPubKey);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void deleteCAPubKey(byte[] data, int action, int keyId) throws FTPosException {

        // data may be null or empty when keyId is non-zero; it is only required when keyId is 0.
        if (keyId == 0 && (data == null || data.length == 0)) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER, "");
        }

        // action is cut to its low 8 bits, while keyId is passed as a full int.
        int result = native_DeleteCAPubKey(mDeviceType,
                data,
                (byte) (action & 0xff),
                keyId);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public String getFirmwareVersion() throws FTPosException {

        // The buffer is 50 bytes, and dataLen carries its capacity in; the code then reads
        // dataLen[0] back as the byte count to decode.
        byte[] buffer = new byte[50];
        int[] dataLen = new int[1];
        dataLen[0] = buffer.length;

        int result = native_GetFirmareVersion(buffer, dataLen);
        if (result != 0) {
            throw new FTPosException(result, "");
        }

        // Decodes only the first dataLen[0] bytes with the platform default charset, so unused
        // buffer bytes are left out of the string.
        return new String(buffer, 0, dataLen[0]);
    }

    @Override
    public String getLibraryVersion() throws FTPosException {

        // Same in/out length pattern as getFirmwareVersion, with a 30-byte capacity.
        byte[] buffer = new byte[30];
        int[] dataLen = new int[1];
        dataLen[0] = 30;

        int result = native_GetLibraryVersion(buffer, dataLen);
        if (result != 0) {
            throw new FTPosException(result, "");
        }

        return new String(buffer, 0, dataLen[0]);
    }

    @Override
    public byte[] getTerminalInfo(byte[] request, int attributes) throws FTPosException {

        if (request == null || request.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // The reply buffer holds up to 512 bytes, and dataLen starts at that capacity.
        byte[] buffer = new byte[512];
        byte[] response = null;
        int[] dataLen = new int[1];
        dataLen[0] = 512;

        int result = native_GetTerminalInfo(mDeviceType,
                request,
                attributes,
                buffer,
                dataLen);

        if (result != 0) {
            throw new FTPosException(result, "");
        }

        // The reply is copied into an array of exactly dataLen[0] bytes so callers never see the
        // unused tail of the buffer.
        response = new byte[dataLen[0]];
        System.arraycopy(buffer, 0, response, 0, dataLen[0]);
        return response;
    }

    @Override
    public void updateFirmware(byte[] data, int CRC) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // CRC is passed through unchanged next to the image bytes; this wrapper does not compute
        // or check it.
        int result = native_UpdateFirmware(mDeviceType, data, CRC);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setEventHandler(FTEventCallback onEventCallback) throws FTPosException {

        if (onEventCallback == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // The handler is stored before native registration, so it stays stored even if
        // native_SetEventHandler returns an error and this method throws.
        mFtEventCallback = onEventCallback;

        int result = native_SetEventHandler();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setDEKHandler(FTDEKCallback onDEKCallback) throws FTPosException {

        if (onDEKCallback == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // Same order as setEventHandler: the handler is stored first, then native registration is
        // attempted.
        mFtDEKCallback = onDEKCallback;

        int result = native_SetDEKHandler();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setInteractionPointHandler(FTIPRCallback onIPRCallback) throws FTPosException {

        if (onIPRCallback == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // DEKCallback and INTERCallback read these static fields, so a new registration replaces
        // the earlier handler for every caller.
        mFtIPRCallback = onIPRCallback;

        int result = native_SetInteractionPointHandler();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void SetInteractionPointResponse(byte[] response, int responseType) throws FTPosException {
        // An empty response array is allowed here; only null is rejected.
        if (response == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetInteractionPointResponse(response,
                (byte) (responseType & 0xFF));

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setDET(byte[] appParams, int appParamsLen, int det) throws FTPosException {

        if (appParams == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // appParamsLen is passed as given and is not compared with appParams.length.
        int result = native_SetDET(mDeviceType, appParams, appParamsLen, det);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    /**
     * Runs the same native call on an AsyncTask with det fixed at 0, and delivers the native
     * status code to callback on the main thread instead of throwing. A null appParams is reported
     * through the callback as SCARD_E_INVALID_PARAMETER.
     */
    public void setDET(byte[] appParams, int appParamsLen, FTPosCallback<Void, Void> callback) {

        SetDETAsync setDETAsync = new SetDETAsync();
        setDETAsync.appParams = appParams;
        setDETAsync.appParamsLen = appParamsLen;
        setDETAsync.mCallback = callback;
        setDETAsync.execute();
    }

    @Override
    public byte[] startTransaction(byte[] data, int command, int timeout) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // The reply can be up to 2048 bytes; dataLen passes that capacity in and brings back the
        // number of bytes written.
        byte[] buffer = new byte[2048];
        byte[] response = null;
        int[] dataLen = new int[1];
        dataLen[0] = buffer.length;

        // This blocks the calling thread until the device replies or the timeout passes, so it
        // should not run on the UI thread.
        int result = native_StartTransaction(mDeviceType,
                data,
                command,
                buffer,
                dataLen,
                timeout);

        if (result != 0) {
            throw new FTPosException(result, "");
        }

        // The reply is trimmed to the reported length, as in getTerminalInfo.
        response = new byte[dataLen[0]];
        System.arraycopy(buffer, 0, response, 0, dataLen[0]);
        return response;
    }

    @Override
    public byte[] continueTransaction(byte[] data, int command, int timeout) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        byte[] buffer = new byte[2048];
        byte[] response = null;
        int[] dataLen = new int[1];
        dataLen[0] = buffer.length;

        // Same buffer and length handling as startTransaction, used for the later steps of a
        // transaction that has already started.
        int result = native_ContinueTransaction(mDeviceType,
                data,
                command,
                buffer,
                dataLen,
                timeout);

        if (result != 0) {
            throw new FTPosException(result, "");
        }

        response = new byte[dataLen[0]];
        System.arraycopy(buffer, 0, response, 0, dataLen[0]);
        return response;
    }

    @Override
    public void setVendorData(byte[] data, int cmdMode) throws FTPosException {

        // An empty data array is accepted here; only null is rejected.
        if (data == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetVendorData(mDeviceType, data, cmdMode);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setLanguageData(byte[] data, int lenPerTemplate) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetLanguageData(mDeviceType,
                data,
                lenPerTemplate);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setLogo(byte[] data, int attributes, int size, int imgType) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetLogo(mDeviceType,
                data,
                attributes,
                size,
                imgType);

        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void updateAdminPwd(String oldPwd, String newPwd, int minLen) throws FTPosException {

        if (oldPwd == null || newPwd == null) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // Both passwords must be exactly 8 characters; minLen goes to the device unchanged and is
        // not checked here.
        if (oldPwd.length() != 8 || newPwd.length() != 8) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // As in importDukptKey, getBytes uses the default charset, so the byte lengths passed can
        // exceed 8 for non-ASCII passwords.
        byte[] oldPwdBuf = oldPwd.getBytes();
        byte[] newPwdBuf = newPwd.getBytes();

        int result = native_UpdateAdminPwd(mDeviceType,
                oldPwdBuf,
                oldPwdBuf.length,
                newPwdBuf,
                newPwdBuf.length,
                minLen);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setInteractionPoint(byte[] data, int idx, int everyLen) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // idx is cut to its low 8 bits; this call and the ones that follow up to checkBuzzer take
        // no device type.
        int result = native_SetInteractionPoint(data, (byte) (idx & 0xFF), everyLen);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setTransactionParameters(byte[] data, int drlEnable) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetTransactionParameters(data, drlEnable);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setCRL(byte[] data, int lenPerCRL) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetCRL(data, lenPerCRL);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setExceptionList(byte[] data, int lenPerExceptionList) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetExceptionList(data, lenPerExceptionList);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void clearTornTransRecord() throws FTPosException {

        int result = native_ClearTornTransRecord();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void setTermTransLogTemplate(byte[] data, int lenPerTermTransLog) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        int result = native_SetTermTransLogTemplate(data, lenPerTermTransLog);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void clearTermTransLog() throws FTPosException {

        int result = native_ClearTermTransLog();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public byte[] getOfflineTransDetail(byte recordNo) throws FTPosException {

        byte[] buffer = new byte[512];
        byte[] response = null;
        int[] dataLen = new int[1];
        dataLen[0] = buffer.length;

        // The record number is passed as a byte, and the reply is trimmed to dataLen[0] bytes from
        // a 512-byte buffer.
        int result = native_GetOfflineTransDetail(recordNo, buffer, dataLen);

        if (result != 0) {
            throw new FTPosException(result, "");
        }

        response = new byte[dataLen[0]];
        System.arraycopy(buffer, 0, response, 0, dataLen[0]);
        return response;
    }

    @Override
    public byte[] batchDataCapture(byte readTurn) throws FTPosException {

        byte[] buffer = new byte[512];
        byte[] response = null;
        int[] dataLen = new int[1];
        dataLen[0] = buffer.length;

        // readTurn is passed as given, and the reply goes into a 512-byte buffer that is then
        // trimmed.
        int result = native_BatchDataCapture(readTurn, buffer, dataLen);

        if (result != 0) {
            throw new FTPosException(result, "");
        }

        response = new byte[dataLen[0]];
        System.arraycopy(buffer, 0, response, 0, dataLen[0]);
        return response;
    }

    @Override
    public void forceTerminate() throws FTPosException {

        // Takes no arguments and no device type; a non-zero status still throws.
        int result = native_ForceTerminate();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void checkLCD(byte[] data, int safetyLevel) throws FTPosException {

        if (data == null || data.length == 0) {
            throw new FTPosException(FTPosUserErrCode.SCARD_E_INVALID_PARAMETER,
                    "");
        }

        // data must be non-empty; safetyLevel is passed through unchanged.
        int result = native_CheckLCD(data, safetyLevel);
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void checkLED() throws FTPosException {

        int result = native_CheckLED();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    @Override
    public void checkBuzzer() throws FTPosException {

        int result = native_CheckBuzzer();
        if (result != 0) {
            throw new FTPosException(result, "");
        }
    }

    // forward a device event to the registered event handler
    public static void eventCallback(int eventId) {
        // Events are dropped silently when no handler was set or after Finalize cleared it.
        if (mFtEventCallback != null) {
            mFtEventCallback.onEventCallback(eventId);
        }
    }

    /**
     * Static, so it works from the static handler field without an instance.
     */
    public static void DEKCallback(byte[] dek, int dekLen) {
        if (mFtDEKCallback != null) {
            // Null or empty key arrays never reach the handler. dekLen is passed on as received
            // and is not checked against dek.length.
            if (dek != null && dek.length > 0) {
                mFtDEKCallback.onDEKCallback(dek, dekLen);
            }
        }
    }

    /**
     * The interaction point type byte is forwarded unchanged; nothing happens when no handler is
     * registered.
     */
    public static void INTERCallback(byte IPType) {
        if (mFtIPRCallback != null) {
            mFtIPRCallback.onIPRCallback(IPType);
        }
    }

    /**
     * An inner, non-static class, so doInBackground reads the outer mDeviceType at run time rather
     * than when the task was created.
     */
    class SetDETAsync extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the worker thread in doInBackground and read in onPostExecute on the main
         * thread, after the task has finished.
         */
        int mErrCode = 0;

        byte[] appParams = null;
        int appParamsLen = 0;

        FTPosCallback<Void, Void> mCallback = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A null array skips the native call, and the error code is reported through the
            // callback instead.
            if (appParams == null) {
                mErrCode = FTPosUserErrCode.SCARD_E_INVALID_PARAMETER;
                return null;
            }

            // The det argument is always 0 on this path, and the native status is kept as it is
            // rather than thrown.
            mErrCode = native_SetDET(mDeviceType,
                    appParams,
                    appParamsLen,
                    0);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The callback gets only the status code; 0 means success.
            mCallback.onResult(mErrCode, null, null);
        }
    }

    /**
     * Passed to btCommLib_Connect. It keeps the native layer in step with the Bluetooth link
     * before telling the app's connect callback.
     */
    private final IFTConnectEventCallback mConnectEventCallback = new IFTConnectEventCallback() {
        @Override
        public void onFTBtConnected(FTBluetoothDevice device) {
            // The native layer receives the device address as string bytes, and this happens
            // before the app hears about the connection.
            FTPosNatives.native_OnBTKeyConnected(device.getBtDevAddress().getBytes());

            if (mConnectDeviceCallback != null) {
                // The second argument 0 means connected; onFTBtDisconnected sends 1.
                mConnectDeviceCallback.onResult(0, 0, null);
            }
        }

        @Override
        public void onFTBtDisconnected(FTBluetoothDevice device, FTBtKeyErrCode errCode) {
            // Tells the native layer the link is gone. The errCode argument is not passed on, so
            // every disconnect is reported with status 0.
            FTPosNatives.native_OnBTKeyDisconnected();

            if (mConnectDeviceCallback != null) {
                mConnectDeviceCallback.onResult(0, 1, null);
            }
        }

        @Override
        public void onFTBtConnecting(FTBluetoothDevice device) {

        }
    };

    /**
     * Passed to btCommLib_StartScan. It removes duplicate reports and turns scan events into
     * mScanCallback results whose second argument is 1 for a device and -1 for the end of the
     * scan.
     */
    IFTBtScanCallback btScanCallback = new IFTBtScanCallback() {
        @Override
        public void onScanStarted() {
            // clear scan device list
            scanDevList.clear();
        }

        @Override
        public void onScanDevice(FTBluetoothDevice device) {

            // Entries without an underlying Android BluetoothDevice are skipped and are not added
            // to scanDevList.
            if (device.getBluetoothDevice() == null) {
                return;
            }

            String scanAddress = device.getBtDevAddress();
            // Linear search by address, so a device seen again in the same scan is not reported
            // twice.
            for (String address : scanDevList) {
                if (scanAddress.equals(address)) {
                    return;
                }
            }

            // add new scanned device address to list
            scanDevList.add(scanAddress);
            // The device itself is passed as the third argument, with phase value 1.
            if (mScanCallback != null) {
                mScanCallback.onResult(0,
                        1,
                        device);
            }
        }

        @Override
        public void onScanStopped() {
            // clear scan device list
            scanDevList.clear();

            // Sent once each scan ends, whether by timeout or by stopScanDevice; this is the only
            // scan report with -1 as its phase value.
            mScanCallback.onResult(0,
                    -1,
                    null);
        }
    };

}
