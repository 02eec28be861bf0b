/*
 * Base class for card reader drivers. It has two connection paths: a plain one, and a websocket
 * one whose connect and disconnect report back as RxJava Flowables. Its Events field takes the
 * reader's ready, card, magnetic stripe data and error reports, and stays null until a listener is
 * set.
 */
package ru.elsatra.PMCore.Devices.Readers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.reactivex.Flowable;

public abstract class BaseReader {
    public interface ICRK2Events {
        void ReaderReady(String SN);
        void CardInserted();
        /**
         * cardType tells which kind of card the EMV tag list and data came from; SN is the
         * reader's serial, as in ReaderReady.
         */
        void ICDataReceived(String emvTL, String emvData, CardTypes cardType, String SN);
        void MagDataReceived(String magData, String SN);
        void OnErrorOccured(String data);
    }
    public ICRK2Events Events;

    public abstract void initConnection(Context context, BluetoothDevice bluetoothDevice);
    public abstract Flowable<String> initConnectionForWebsocket(Context context, BluetoothDevice bluetoothDevice);
    public abstract void authorize(String baseURL, long amount, String bearer);
    public abstract void startTransaction();
    public abstract void getSerial();
    public abstract Boolean ExtAuth();
    public abstract String sendWebSocket(String message);
    public abstract void disconnect();
    public abstract Flowable<Boolean> disconnectForWebsocket();
}
