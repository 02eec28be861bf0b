/*
 * Drives request/reply exchanges with a Bluetooth device through the shared BluetoothManager
 * instance. Each execute method claims an IDLE/BUSY flag, sends the bytes from a Command's onSend,
 * waits for one reply and passes it to that Command's onReceive. Because of the flag, a second
 * call made while one is in flight fails with StateException instead of interleaving frames.
 * execute first sends a wake command and executeWithoutWake does not. A reply with status 0xCCFF
 * triggers one resend through reExecute, and connecting and disconnecting are delegated to
 * BluetoothManager.
 */
package com.welbera.keypos;

import android.content.Context;
import android.util.Log;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.bluetooth.exception.CommException;
import com.welbera.bluetooth.exception.StateException;
import com.welbera.bluetooth.exception.TimeoutException;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;
import com.welbera.listener.MPosListeners;

public class BlueKeypos {

    /**
     * Reply buffer behind setRetData/getRetData; executeWake and executeWithoutWake clear it to
     * null before sending, and nothing in this class stores a non-null value.
     */
    private byte[] retdata = null;

    public final int IDLE = 0;
    public final int BUSY = 1;

    /**
     * Read and written under this object's monitor; each execute path that has claimed it resets
     * it to IDLE in a finally block.
     */
    private int state = IDLE;

    public final int STA_SUCCESS = 0x9000;// 指令执行成功

    private Context context = null;

    public BlueKeypos(Context context) {

        this.context = context;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }


    /**
     * Blocking connect returning the manager's success flag; the overload below takes a listener
     * and returns without waiting.
     */
    public boolean connectDevice(String address) {
        return BluetoothManager.getInstance(context).startBluetoothSync("", address);

    }

    public void connectDevice(String address, MPosListeners.StartBluetoothListener startBluetoothListener) {
        BluetoothManager.getInstance(context).startBluetooth("", address, startBluetoothListener);
    }

    public boolean disconnectDevice() {
        return BluetoothManager.getInstance(context).stopBluetoothSync();
    }


    /**
     * Single send and receive used for the resend after a 0xCCFF status. It does not retry again,
     * so a second 0xCCFF reaches the caller as the MyCommandException thrown by onReceive. The
     * caller must reset the state to IDLE first or the check below throws StateException.
     */
    private byte[] reExecute(Command command, int times) throws CommException, ContinueException, MyCommandException {
        // Check and claim happen under one lock so two threads cannot both see IDLE;
        // StateException is thrown before the try, so the finally never clears a flag owned by
        // another call.
        synchronized (this) {
            if (getState() != IDLE) {
                throw new StateException();
            }
            setState(BUSY);
        }
        try {
            // A failed send maps to CommException -0x191; a missing reply maps to -0x1F5 unless
            // the manager reports a read timeout, which becomes TimeoutException.
            if (!BluetoothManager.getInstance(context).bluetoothSend(command.onSend())) {

                throw new CommException(-0x191);
            }

            // times is multiplied by 1000 before being passed to bluetoothRecv, e.g. times 3 gives
            // 3000.
            byte[] rfb = BluetoothManager.getInstance(context).bluetoothRecv(times * 1000);
            if (rfb == null) {
                String errorMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
                Log.d("Bluetooth", "Receive Error:" + errorMsg);

                if ("read timeout".equals(errorMsg)) {
                    throw new TimeoutException();
                }
                throw new CommException(-0x1F5);
            } else {
                return command.onReceive(rfb);
            }
        } finally {
            setState(IDLE);
        }

    }

    /**
     *
     * 方法名: execute 功能: 唤醒设备后执行指令 参数: @param builder 参数: @param times 参数: @throws
     * CommException 蓝牙通讯错误 返回值：byte[] throws:
     */
    public byte[] execute(Command builder, int times) throws CommException,
            MyCommandException, ContinueException {
        // The wake step is best effort: any failure, including StateException, is printed and the
        // command is still sent. executeWake releases the flag in its own finally, so the claim
        // below can succeed afterwards.
        try {
            executeWake(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            if (getState() != IDLE) {
                throw new StateException();
            }
            setState(BUSY);
        }
        try {
            if (!BluetoothManager.getInstance(context).bluetoothSend(builder.onSend())) {

                throw new CommException(-0x191);
            }
            byte[] rfb = BluetoothManager.getInstance(context).bluetoothRecv(times * 1000);
            if (rfb == null) {
                String errorMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
                Log.d("Bluetooth", "Receive Error:" + errorMsg);

                if ("read timeout".equals(errorMsg)) {
                    throw new TimeoutException();
                }
                throw new CommException(-0x1F5);
            } else {
                byte[] result;
                // A ContinueException from onReceive is not caught here and propagates to the
                // caller, unlike in executeWake and executeWithoutWake.
                try {
                    result = builder.onReceive(rfb);
                } catch (MyCommandException e) {
                    // 0xCCFF is the only status retried; any other code is rethrown as a new
                    // MyCommandException carrying the same value.
                    if (e.getErrorCode() == 0xCCFF) {
                        // reExecute claims the flag itself and would throw StateException if it
                        // were still BUSY.
                        setState(IDLE);
                        result = reExecute(builder, times);
                    } else {
                        throw new MyCommandException(e.getErrorCode());
                    }
                }
                return result;
            }
        } finally {
            // Runs after reExecute's own finally as well, so the flag ends at IDLE whatever the
            // outcome.
            setState(IDLE);
        }

    }

    public void exit() {

    }

    /**
     *
     * 方法名: executeWake 功能: 唤醒设备 参数: @param times 参数: @throws CommException 蓝牙通讯错误
     * 返回值：byte[] throws:
     */
    public byte[] executeWake(int times) throws CommException,
            MyCommandException, ContinueException {
        Log.i("BlueKeypos", "executeWake");
        WakeDevice builder = new WakeDevice();
        synchronized (this) {
            if (getState() != IDLE) {
                throw new StateException();
            }
            setState(BUSY);
        }
        setRetData(null);
        try {
            if (!BluetoothManager.getInstance(context).bluetoothSend(builder.onSend())) {

                throw new CommException(-0x191);
            }

            byte[] rfb = BluetoothManager.getInstance(context).bluetoothRecv(times * 1000);
            if (rfb == null) {
                String errorMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
                Log.d("Bluetooth", "Receive Error:" + errorMsg);

                if ("read timeout".equals(errorMsg)) {
                    throw new TimeoutException();
                }
                throw new CommException(-0x1F5);
            } else {
                byte[] result = null;
                try {
                    result = builder.onReceive(rfb);
                } catch (MyCommandException e) {
                    if (e.getErrorCode() == 0xCCFF) {
                        // As in execute, the state is released before the resend.
                        setState(IDLE);
                        result = reExecute(builder, times);
                    } else {
                        throw new MyCommandException(e.getErrorCode());
                    }
                } catch (ContinueException e) {
                    e.printStackTrace();
                }
                return result;
            }

        } finally {
            setState(IDLE);
        }

    }

    /**
     *
     * 方法名: executeWithoutWake 功能: 执行指令 参数: @param builder 参数: @param times 参数: @throws
     * CommException 蓝牙通讯错误 返回值：byte[] throws:
     */
    public byte[] executeWithoutWake(Command builder, int times)
            throws CommException, ContinueException, MyCommandException {
        synchronized (this) {
            if (getState() != IDLE) {
                throw new StateException();
            }
            setState(BUSY);
        }
        setRetData(null);
        try {
            if (!BluetoothManager.getInstance(context).bluetoothSend(builder.onSend())) {

                throw new CommException(-0x191);
            }

            byte[] rfb = BluetoothManager.getInstance(context).bluetoothRecv(times * 1000);
            if (rfb == null) {
                String errorMsg = BluetoothManager.getInstance(context).getBluetoothErrMsg();
                Log.d("Bluetooth", "Receive Error:" + errorMsg);

                if ("read timeout".equals(errorMsg)) {
                    throw new TimeoutException();
                }
                throw new CommException(-0x1F5);
            } else {
                byte[] result = null;
                try {
                    result = builder.onReceive(rfb);
                } catch (MyCommandException e) {
                    if (e.getErrorCode() == 0xCCFF) {
                        // As in execute, the state is released before the resend.
                        setState(IDLE);
                        result = reExecute(builder, times);
                    } else {
                        throw new MyCommandException(e.getErrorCode());
                    }
                } catch (ContinueException e) {
                    e.printStackTrace();
                }
                return result;
            }
        } finally {
            setState(IDLE);
        }
    }

    public void setRetData(byte[] data) {
        retdata = data;
    }

    public byte[] getRetData() {
        return retdata;
    }


}
