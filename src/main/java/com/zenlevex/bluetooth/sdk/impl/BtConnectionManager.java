/*
 * Manages one classic Bluetooth RFCOMM connection and reports its state changes. init stores the
 * context and a main-looper Handler. connect builds a BtConnectThread and reports CONNECTING, and
 * the connect thread then moves the state to CONNECTED or, through onConnectFailed, to
 * DISCONNECTED. send starts a BtDataThread on the shared socket when needed and writes through it.
 * disconnect and destroy unwind the threads and the ACL receiver. Each state change is posted to
 * the main thread, where a notifier reads the device, connState and disconnectReason as they are
 * when it runs.
 */
package com.zenlevex.bluetooth.sdk.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.api.FTBleCommunicateUuids;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.api.FTBtDisconnectReason;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtConnChangedCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;
import com.zenlevex.bluetooth.sdk.log.Logger2;
import com.zenlevex.bluetooth.sdk.spi.BtConnection;

import java.io.IOException;
import java.util.UUID;

public class BtConnectionManager implements BtConnection {
    private final String tag;
    final UUID sppUuid;
    FTBluetoothDevice device;
    private Handler handler;
    IFTBtRecvDataCallback recvCallback;
    IFTBtConnChangedCallback connCallback;
    Context context;
    /**
     * Created by BtConnectThread and used by BtDataThread for its streams and for close. It is
     * null until connect has been called.
     */
    BluetoothSocket socket;
    BtConnectThread connectThread;
    FTBtConnectionState connState;
    BtDataThread readThread;
    private BluetoothDevice btDevice;
    /**
     * Read by DisconnectedNotifier. onConnectFailed sets it to CONNECT_FAIL and disconnect sets it
     * to DISCONNECT.
     */
    FTBtDisconnectReason disconnectReason;
    BroadcastReceiver aclReceiver;

    public BtConnectionManager() {
        this.tag = this.getClass().getSimpleName();
        // The standard Serial Port Profile service UUID, passed to
        // createRfcommSocketToServiceRecord.
        this.sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        this.connState = FTBtConnectionState.STATE_DISCONNECTED;
        this.disconnectReason = FTBtDisconnectReason.DISCONNECT;
        this.aclReceiver = new AclStateReceiver(this);
    }

    /**
     * The notifiers read connState when they run on the main thread, not the value passed here. So
     * two quick changes can both report the later state.
     */
    synchronized void setConnectionState(FTBtConnectionState state) {
        Logger2.logDebug(this.tag, "setConnectionState enter");
        this.connState = state;
        switch(state) {
            case STATE_CONNECTED:
            case STATE_CONNECTING:
                this.handler.post(new ConnectedNotifier(this));
                break;
            case STATE_DISCONNECTED:
                this.handler.post(new DisconnectedNotifier(this));
                break;
            // DISCONNECTING also uses ConnectedNotifier, so no disconnect reason is attached.
            case STATE_DISCONNECTING:
                this.handler.post(new ConnectedNotifier(this));
        }

    }

    /**
     * Called on the connect thread after socket.connect throws.
     */
    final void onConnectFailed() {
        this.disconnectReason = FTBtDisconnectReason.CONNECT_FAIL;
        if (this.connectThread != null) {
            this.connectThread.cancel();
        }

    }

    @Override
    public FTBtSdkErrCode init(Context context) {
        Logger2.logDebug(this.tag, "initBtConnect enter");
        if (context == null) {
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }

        // The context and handler are stored only when the adapter exists and is on. connect needs
        // a successful init first, because setConnectionState posts to this handler.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return FTBtSdkErrCode.FT_BT_NOT_SUPPORT;
        } else if (!adapter.isEnabled()) {
            return FTBtSdkErrCode.FT_BT_NOT_ENABLED;
        } else {
            this.context = context;
            // Uses the main looper, so connCallback runs on the UI thread whichever thread changes
            // the state.
            this.handler = new Handler(context.getMainLooper());
            this.connState = FTBtConnectionState.STATE_DISCONNECTED;
            return FTBtSdkErrCode.FT_SUCCESS;
        }
    }

    @Override
    public FTBtSdkErrCode connect(FTBluetoothDevice device, IFTBtConnChangedCallback callback) {
        Logger2.logDebug(this.tag, "btConnect enter");
        if (device != null && callback != null) {
            this.btDevice = device.getBluetoothDevice();
            if (this.btDevice == null) {
                return FTBtSdkErrCode.FT_INVALID_PARAMETER;
            } else {
                this.connCallback = callback;
                // disconnect and destroy drop the receiver once they unregister it.
                if (this.aclReceiver == null) {
                    this.aclReceiver = new AclStateReceiver(this);
                }

                try {
                    // The constructor creates the socket and registers aclReceiver; device is
                    // stored only after the thread is created.
                    this.connectThread = new BtConnectThread(this, this.btDevice);
                } catch (IOException e) {
                    e.printStackTrace();
                    return FTBtSdkErrCode.FT_FAILED;
                }

                this.device = device;
                // Reported as CONNECTING before the thread starts, so the CONNECTED or
                // DISCONNECTED that the connect thread sets comes after it.
                this.setConnectionState(FTBtConnectionState.STATE_CONNECTING);
                this.connectThread.start();
                return FTBtSdkErrCode.FT_SUCCESS;
            }
        } else {
            return FTBtSdkErrCode.FT_INVALID_PARAMETER;
        }
    }

    @Override
    public FTBtSdkErrCode send(byte[] data, int length, int bufferSize, IFTBtRecvDataCallback callback, FTBleCommunicateUuids uuids) {
        // Replaced on each send and read by BtDataThread for every chunk it receives.
        this.recvCallback = callback;
        // One read thread per connection, created on the first send, so bufferSize only counts on
        // that call. Construction throws IOException when no socket exists, which happens when
        // connect was never called.
        if (this.readThread == null) {
            try {
                this.readThread = new BtDataThread(this, bufferSize);
            } catch (IOException e) {
                e.printStackTrace();
                return FTBtSdkErrCode.FT_FAILED;
            }

            this.readThread.start();
        }

        // Spins until run sets running, because write refuses data before then.
        while(!this.readThread.isRunning()){
            //wait the readThread ready;
        }

        // write returns false when the stream throws.
        return this.readThread.write(data, length) ? FTBtSdkErrCode.FT_SUCCESS : FTBtSdkErrCode.FT_FAILED;
    }

    @Override
    public void disconnect() {
        Logger2.logDebug(this.tag, "btDisconnect enter");
        // The DISCONNECTED report that destroy eventually sends carries this reason.
        this.disconnectReason = FTBtDisconnectReason.DISCONNECT;
        // Does nothing when there is no connect thread, either because connect never ran or
        // because destroy has already cleared it.
        if (this.connectThread != null) {
            // Unregistered and nulled before cancel, so destroy's null check skips a second
            // unregister.
            if (this.aclReceiver != null) {
                this.context.getApplicationContext().unregisterReceiver(this.aclReceiver);
                this.aclReceiver = null;
            }

            this.connectThread.cancel();
        }
    }

    @Override
    public void unregisterRecvCallback() {
        this.recvCallback = null;
    }

    @Override
    public FTBtConnectionState getConnectionState() {
        return this.connState;
    }

    /**
     * Reached from BtConnectThread.cancel or BtDataThread.close. Clearing both threads makes the
     * next connect and send start fresh, and the last step reports DISCONNECTED.
     */
    public void destroy() {
        Logger2.logDebug(this.tag, "destroyBtConnect enter");
        this.readThread = null;
        this.connectThread = null;
        if (this.aclReceiver != null) {
            this.context.getApplicationContext().unregisterReceiver(this.aclReceiver);
            this.aclReceiver = null;
        }

        this.setConnectionState(FTBtConnectionState.STATE_DISCONNECTED);
    }
}
