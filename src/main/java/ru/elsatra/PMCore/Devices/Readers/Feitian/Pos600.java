/*
 * Adapts a Pos600Reader to the BaseReader contract. initConnection builds the reader, routes its
 * error and card callbacks to this object's BaseEvents and Events listeners, and then connects.
 * The amount stored by authorize is what startTransaction later passes to the reader, so authorize
 * must run first or the transaction uses zero. startTransaction, disconnect and transactionResult
 * all need a reader created by one of the init methods.
 */
package ru.elsatra.PMCore.Devices.Readers.Feitian;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.reactivex.Flowable;

import ru.elsatra.PMCore.Devices.BaseBluetoothDevice;
import ru.elsatra.PMCore.Devices.Readers.BaseReader;
import ru.elsatra.PMCore.Devices.Readers.CardTypes;

public class Pos600 extends BaseReader {


    // Events - события чтения карты, BaseEvents - ошибки связи с ридером (например, потеря bluetooth)

    final String TAG = "Pos600";
    /**
     * Null until initConnection or initConnectionTest runs, and each of those calls replaces it
     * with a new reader.
     */
    Pos600Reader reader;
    /**
     * Set only by authorize and stays 0 if authorize was never called.
     */
    long amount = 0;


    @Override
    public void initConnection(Context context, BluetoothDevice bluetoothDevice) {

        reader = new Pos600Reader(bluetoothDevice);
        // Passes reader errors to the listener registered on this object, and the null check drops
        // errors when no listener is set.
        reader.BaseEvents = new BaseBluetoothDevice.BaseErrorEvents() {
            @Override
            public void ErrorOccured(String error) {
                if (BaseEvents != null) {
                    BaseEvents.ErrorOccured(error);
                }
            }
        };
        reader.Events = new Pos600Events() {
            @Override
            public void ReaderReady() {
                // readerSerial is read when the callback fires, so listeners get whatever serial
                // the reader holds once it reports ready.
                if (Events != null) Events.ReaderReady(reader.readerSerial);
            }

            @Override
            public void ICEDataReceived(String emvData, String pan, CardTypes cardType, String tracks) {
                if (Events != null) {
                    // CardInserted fires before the chip data, so listeners see the insertion
                    // first.
                    Events.CardInserted();
                    Events.ICDataReceived(emvData, pan, cardType, tracks);
                }
            }

            @Override
            public void MagDataReceived(String account_data, String track_data) {
                // The reader's account data is discarded, and the listener receives null in its
                // place along with the track data.
                if (Events != null) Events.MagDataReceived(null, track_data);
            }
        };
        reader.Connect(context);
    }

    public long getAmount() {
        return amount;
    }

    @Override
    public void authorize(String idh, long amount, String authNumber) {
        // idh and authNumber are ignored, and only the amount is kept for startTransaction.
        this.amount = amount;
    }

    @Override
    public void startTransaction(){
        reader.StartTransaction(amount);
    }

    @Override
    public Boolean ExtAuth() {
        return false;
    }


    @Override
    public void getSerial() {

    }

    @Override
    public void disconnect() {
        reader.Disconnect();
    }

    public String transactionResult(boolean pinInserted, String authNumber) {
        return reader.transactionResult(pinInserted,authNumber);
    }

    /**
     * Тестовое подключение к ридеру с дополнительными параметрами.
     */

    public boolean initConnectionTest(Context context, BluetoothDevice bluetoothDevice, String name,String macaddr) {
        // Wires the same callbacks as initConnection, but connects through Connect_test with the
        // extra name and address and returns its result.
        reader = new Pos600Reader(bluetoothDevice);
        reader.BaseEvents = new BaseBluetoothDevice.BaseErrorEvents() {
            @Override
            public void ErrorOccured(String error) {
                if (BaseEvents != null) {
                    BaseEvents.ErrorOccured(error);
                }
            }
        };
        reader.Events = new Pos600Events() {
            @Override
            public void ReaderReady() {
                if (Events != null) Events.ReaderReady(reader.readerSerial);
            }

            @Override
            public void ICEDataReceived(String emvData, String pan, CardTypes cardType, String tracks) {
                if (Events != null) {
                    Events.CardInserted();
                    Events.ICDataReceived(emvData, pan, cardType, tracks);
                }
            }

            @Override
            public void MagDataReceived(String account_data, String track_data) {
                if (Events != null) Events.MagDataReceived(null, track_data);
            }
        };
        return reader.Connect_test(context, bluetoothDevice,name, macaddr);
    }

    @Override
    public Flowable<String> initConnectionForWebsocket(Context context, BluetoothDevice bluetoothDevice) {
        return null;
    }

    @Override
    public Flowable<Boolean> disconnectForWebsocket() {
        return null;
    }

    @Override
    public String sendWebSocket(String message){
     return null;
    }




    /**
     * Listener for connection errors passed on from the reader.
     */
    public interface BaseReaderEvents {
        void ErrorOccured(String error);
    }

    public BaseReaderEvents BaseEvents;
}
