/*
 * Declares the operations a payment terminal SDK offers an Android app: device scanning and
 * connection, device checks and firmware update, key and crypto setup, management of payment
 * parameters and lists, and transaction calls. Constants define kernel ids, symmetric algorithm
 * ids, card types and device types. Six methods (initialize, Finalize, connectDevice,
 * disconnectDevice, stopScanDevice and scanDevice) declare no checked exception, and connectDevice
 * and scanDevice hand back results through a callback instead of a return value; every other
 * method declares FTPosException.
 */
package com.zenlevex.epaypos.sdk.api;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;

public interface IFTePayPosSdkInterface {

    /**
     * Interface fields are implicitly public static final; the kernel ids are 0, 2 and 3, with 1
     * not defined here, and the symmetric algorithm ids are 2 and 4.
     */
    int KERNEL_ID_EMV = 0;
    int KERNEL_ID_PAYPASS = 2;
    int KERNEL_ID_PAYWAVE = 3;
    int SYM_ARITH_3DES = 2;
    int SYM_ARITH_AES = 4;

    /**
     * Card types are the single-bit values 0x01, 0x02 and 0x08, so no two overlap.
     */
    int CARD_TYPE_MAG = 0x08;
    int CARD_TYPE_IC = 0x01;
    int CARD_TYPE_RF = 0x02;

    /**
     * Device types are also distinct single bits: 1, 2 and 4.
     */
    int DEVICE_TYPE_USB = 1;
    int DEVICE_TYPE_BLUETOOTH = 2;
    int DEVICE_TYPE_LIGHTNING = 4;

    void initialize(Context context);

    void Finalize();

    /**
     * Returns nothing directly; the outcome reaches the caller through posCallback, typed with
     * Integer and Void.
     */
    void connectDevice(Context context, FTBluetoothDevice bluetoothDevice, final FTPosCallback<Integer, Void> posCallback);

    void disconnectDevice();


    /**
     * From here on most methods report failure by throwing FTPosException, which carries an int
     * errorCode and the info text.
     */
    String getFirmwareVersion() throws FTPosException;

    String getLibraryVersion() throws FTPosException;


    void checkBuzzer() throws FTPosException;

    void checkLED() throws FTPosException;

    /**
     * Takes a byte array with a separate length int, a pattern that recurs in many methods below;
     * the interface itself does not tie the two together.
     */
    void checkLCD(byte[] kucNumPara, int iscrLen) throws FTPosException;

    void updateFirmware(byte[] filePath, int uiDataSize) throws FTPosException;

    /**
     * Registers an FTEventCallback; setDEKHandler and setInteractionPointHandler below register
     * FTDEKCallback and FTIPRCallback in the same way.
     */
    void setEventHandler(FTEventCallback scrEvent) throws FTPosException;

    void updateAdminPwd(String oldPwd, String newPwd, int pwdDataSize) throws FTPosException;

    void setCryptoMechanism(byte[] public_key, int pbk_len, int data_enc_algorithm_id) throws FTPosException;

    void importDukptKey(String keyPartBase64, String keyLengthBase64, byte[] initialKsnBase64,
                        int intkeyPartLen, byte[] keyCheckValueBase64, int checkValueLen,
                        int instruction, int isTest)
            throws FTPosException;

    byte[] batchDataCapture(byte dataType) throws FTPosException;

    byte[] startTransaction(byte[] transactionData, int tancationLen, int cryptoMode) throws FTPosException;

    byte[] getOfflineTransDetail(byte halfTrans) throws FTPosException;


    void setTransactionParameters(byte[] pubKey, int pbk_len) throws FTPosException;

    void setNotifyEvents(byte[] interestedEventId, int id_len) throws FTPosException;

    void forceTerminate() throws FTPosException;

    /**
     * Unlike its neighbours, declares no FTPosException, so it cannot surface a checked failure.
     */
    void stopScanDevice();

    void setVendorData(byte[] vendorData, int vDataLen) throws FTPosException;

    void increaseKSN(int cardType) throws FTPosException;

    void setKSN(byte[] initialKsnBase64, int cardType, int keysize) throws FTPosException;

    byte[] getKSN(int cardType) throws FTPosException;

    void addCAPubKey(byte[] aid, int aidlen) throws FTPosException;

    void deleteCAPubKey(byte[] rid, int caPublicKeyId, int isTest) throws FTPosException;

    byte[] getTerminalInfo(byte[] scheme, int isdefault) throws FTPosException;

    void setICS(byte[] desTermType, int desTagLen, int size) throws FTPosException;

    void setDEKHandler(FTDEKCallback desDekCallback) throws FTPosException;

    void setDET(byte[] encKey, int encKeyLen, int isdefault) throws FTPosException;

    void setInteractionPoint(byte[] mcuKey, int mcuKeyLen, int mcuKeyId) throws FTPosException;

    void setInteractionPointHandler(FTIPRCallback ipr) throws FTPosException;

    void SetInteractionPointResponse(byte[] response, int resLen) throws FTPosException;

    byte[] continueTransaction(byte[] transactionData, int dataLen, int isTest) throws FTPosException;

    void setLogo(byte[] ePayPos, int nWidth, int nHeight, int timeout) throws FTPosException;

    void addAppParameters(byte[] rmasPara, int masparaLen, int id) throws FTPosException;

    void deleteAppParameters(int acquirer_id) throws FTPosException;

    void addEntryPointParameters(byte[] entryPointPara, int epparaLen) throws FTPosException;

    void deleteEntryPointParameters(int acquirer_id) throws FTPosException;

    void addDRL(byte[] drlPara, int drlLen) throws FTPosException;

    void deleteDRL(int drl_id) throws FTPosException;

    void deleteAllDRL() throws FTPosException;

    void clearTornTransRecord() throws FTPosException;

    void setAcquirerData(byte[] camera, int acquirer_id, int acquirer_id_len) throws FTPosException;

    void setTerminalProperty(byte[] camera, int tagLen) throws FTPosException;

    void setOutputTemplate(byte[] camera, int tagLen) throws FTPosException;

    void clearOutputTemplate() throws FTPosException;


    void setCRL(byte[] kan, int tagLen) throws FTPosException;

    void setTermTransLogTemplate(byte[] kan, int tagLen) throws FTPosException;

    void setExceptionList(byte[] kan, int tagLen) throws FTPosException;


    void clearTermTransLog() throws FTPosException;

    /**
     * deviceType is a plain int, so nothing at compile time limits it to the DEVICE_TYPE_
     * constants; devices come back as FTBluetoothDevice through deviceCallback.
     */
    void scanDevice(
            Context context,
            final int maxScanTime,
            int deviceType,
            final FTPosCallback<Integer, FTBluetoothDevice> deviceCallback);

    void selectKeyGroup(int groupId) throws FTPosException;

    void setLanguageData(byte[] localize, int tagLen) throws FTPosException;
}
