/*
 * Wraps a WelberaReader_Generic for a bluetooth card reader, relays its callbacks to this object's
 * listeners and passes each command on to it. Either connect method must run first, because it
 * creates the reader that every other method uses; calling any of them earlier throws a
 * NullPointerException. The sale amount is kept in a field between authorize and startTransaction.
 * Chip and stripe data from the reader reach Events in a reshaped form.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.reactivex.Flowable;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.BaseReader;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;
import ru.elsatra.PMCore.PMEngine;

public class Vi218 extends BaseReader {
    private WelberaReader_Generic reader;
    /**
     * Set by authorize and sent by startTransaction; it stays 0 if authorize was never called.
     */
    long amount = 0;
    public interface BaseReaderEvents {
        void ErrorOccured(String Error);
    }
    /**
     * Optional; while it is null, errors from the reader are dropped.
     */
    public BaseReaderEvents BaseEvents;

    @Override
    public void initConnection(Context context, BluetoothDevice bluetoothDevice){
        initEvents(bluetoothDevice);
        reader.Connect();
    }

    @Override
    public Flowable<String> initConnectionForWebsocket(Context context, BluetoothDevice bluetoothDevice){
        initEvents(bluetoothDevice);
        return reader.ConnectForWebsocket();
    }

    /**
     * Makes a new reader on every connect and replaces any earlier one, so callbacks always come
     * from the most recent device.
     */
    private void initEvents(BluetoothDevice bluetoothDevice){

        reader = new WelberaReader_Generic(bluetoothDevice);
        reader.BaseEvents = new BaseBluetoothDevice.BaseErrorEvents() {
            @Override
            public void ErrorOccured(String Error) {
                if (BaseEvents != null)
                    BaseEvents.ErrorOccured(Error);
            }
        };

        reader.Events = new WelberaReaderEvents() {
            @Override
            public void ReaderReady() {
                if (Events != null)
                    Events.ReaderReady(reader.ReaderSerial);
            }

            @Override
            public void ICEDataReceived(String sn, String data1, String data2, CardTypes CardType, String track2) {
                if (Events != null) {
                    Events.CardInserted();
                    Events.ICDataReceived(null, data1 + "_" + data2, CardType, track2);
                }
            }

            @Override
            public void MagDataReceived(String sn, String track2) {
                if (Events != null)
                    Events.MagDataReceived(null, track2);
            }
        };
    }

    /**
     * Only the amount is stored here; no request is made until startTransaction.
     */
    @Override
    public void authorize(String baseURL, long amount, String bearer){
        this.amount = amount;
    }

    @Override
    public void startTransaction(){
        // Stores the reader's current serial in PMEngine before the transaction starts.
        PMEngine.setReaderSn(reader.ReaderSerial);
        reader.StartTransaction(amount);
    }

    @Override
    public void getSerial(){
        reader.GetSerial();
    }

    @Override
    public Boolean ExtAuth () {
        return reader.ExternalAuth();
    }

    @Override
    public String sendWebSocket(String url) {
        return reader.SendWebSocket(url);
    }

    public String getSN(){
        return reader.ReaderSerial;
    }

    @Override
    public void disconnect(){
        reader.Disconnect();
    }

    @Override
    public Flowable<Boolean> disconnectForWebsocket(){
        return reader.DisconnectForWebsocket();
    }

    public String transactionResult(boolean result, String emv_data){
        return reader.transactionResult(result, emv_data);
    }

}
