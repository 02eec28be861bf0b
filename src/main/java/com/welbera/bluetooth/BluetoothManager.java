/*
 * Manages one Bluetooth RFCOMM link to a device: a broadcast receiver reports discovered devices
 * to a search listener, then a connect step opens the socket, either blocking or on a worker
 * thread that can fall back to bonding. Send and receive then run over that socket's streams,
 * framing outgoing bytes with BluetoothSend.OnSend and unwrapping complete incoming frames with
 * BluetoothSend.parseData. The socket, streams, connection flag, target address and the last error
 * code and message live in shared fields, which callers read after a failed call. The usual order
 * is startSearch and stopSearch, then startBluetooth or startBluetoothSync, then bluetoothSend
 * followed by bluetoothRecv, and finally stopBluetooth or stopBluetoothSync. A reset handshake
 * uses isBusy, resetFlag and isResetSuccess, and getResetState polls the last of these.
 */
package com.welbera.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.welbera.api.util.LogUtil;
import com.welbera.api.util.Util;
import com.welbera.bluetooth.exception.CommException;
import com.welbera.keypos.BluetoothSend;
import com.welbera.listener.MPosListeners;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Process-wide singleton whose fields are plain shared state, read and written by caller threads,
 * by worker threads started here and by broadcast receivers running on the main thread.
 */
public class BluetoothManager {
	// 蓝牙的UUID
	private static final UUID CUSTOM_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 蓝牙Adapt
	private BluetoothAdapter mBtAdapter;

	// 蓝牙设备ID
	private String mDeviceIdentifier = "";

	// 蓝牙设备名
	private String mDeviceName = "";

	// 蓝牙搜索监听器
	private MPosListeners.StartSearchListener mListener;

	// 蓝牙连接状态。
	private boolean isConnected = false;

	// 蓝牙广播接收器
	private BTBroadcastReceiver mReceiver;

	// 蓝牙连接广播接收器
	private BTConnectionBroadcastReceiver mConnectionReceiver = new BTConnectionBroadcastReceiver();

	/**
	 * Registered by startBluetooth just before createBond is invoked; BondBroadcastReceiver
	 * unregisters it and sets it to null once the target device reaches BOND_NONE or BOND_BONDED.
	 */
	private BondBroadcastReceiver mBondReceiver;

	// 蓝牙回调监听器
	private MPosListeners.StartBluetoothListener startBluetoothListener;

	// 蓝牙Socket
	private BluetoothSocket socket;

	// 蓝牙输入流
	private InputStream socketIn = null;

	// 蓝牙输出流
	private OutputStream socketOut = null;

	// 蓝牙错误信息
	private String errMsg = "";

	// 蓝牙错误代码
	private int errCode;

	// 上下文
	private Context mConext;

	// 蓝牙通信标识位
	private boolean isBusy = false;

	// 蓝牙接受到的数据
	public byte[] recvData = null;

	// 设备响应数据表
	private Hashtable<String, byte[]> mResponseData;

	// Reset重置状态
	private boolean isResetSuccess = false;

	// 重置标志位
	private boolean resetFlag = false;

	/**
	 * Result of getResetState: Success when a bluetoothRecv has parsed a response since the flag
	 * was last consumed, Timeout when the wait runs out first.
	 */
	public enum ResetState {
		Timeout, Success
	}

	/**
	 * Created lazily by getInstance and shared by every caller in the process.
	 */
	private static volatile BluetoothManager mInstance;

	/**
	 * 私有构造函数
	 * 
	 * @param context
	 */
	private BluetoothManager(Context context) {
		// Keeping the application context means the singleton holds no Activity, and every
		// receiver here is registered on this one context.
		this.mConext = context.getApplicationContext();
	}

	/**
	 * 获取对象实例
	 * 
	 * @param context
	 * @return BluetoothManager
	 */
	public static BluetoothManager getInstance(Context context) {
		// Only the first call's context is used; on later calls the context argument is ignored
		// and the existing instance is returned.
		return mInstance == null ? mInstance = new BluetoothManager(context) : mInstance;
	}

	/**
	 * 获取Socket
	 * 
	 * @return socket
	 */
	public BluetoothSocket getBluetoothSocket() {
		// A null socket means no open connection; error code 61444 with its message is recorded so
		// getBluetoothErrCode and getBluetoothErrMsg can explain the null return.
		if (socket == null) {
			errCode = 61444;
			errMsg = "device is not connected";
			LogUtil.logWithInfo("BluetoothSocket == null", "", Thread.currentThread().getStackTrace());
			return socket;
		}
		return socket;
	}

	/**
	 * 此方法作用是开始搜索蓝牙设备
	 * 
	 * @param listener
	 * @return
	 */
	public int startSearch(MPosListeners.StartSearchListener listener) {
		mListener = listener;
		// Returns -1 when the device has no adapter and 0 otherwise; discovered devices and
		// completion then reach the listener through BTBroadcastReceiver.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			LogUtil.logWithInfo("no bluetooth adapt", "", Thread.currentThread().getStackTrace());
			errMsg = "no bluetooth adapt";
			return -1;
		}
		boolean isEnabled = true;
		// If the adapter is off, enabling is only requested here and discovery is not started; the
		// ACTION_STATE_CHANGED branch of the receiver starts it once the adapter state changes.
		if (!mBtAdapter.isEnabled()) {
			mBtAdapter.enable();
			isEnabled = false;
		}

		// Cancels a scan already in progress so that the startDiscovery call below begins a fresh
		// one.
		if (mBtAdapter.isDiscovering()) {
			LogUtil.logWithInfo("BluetoothAdapter isDiscovering, then cancel", "", Thread.currentThread().getStackTrace());
			mBtAdapter.cancelDiscovery();
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mReceiver = new BTBroadcastReceiver();
		// The receiver stays registered until ACTION_DISCOVERY_FINISHED arrives or stopSearch
		// removes it while a scan is still running.
		mConext.registerReceiver(mReceiver, filter);
		LogUtil.logWithInfo("BluetoothAdapter isEnabled:" + isEnabled, "", Thread.currentThread().getStackTrace());
		// Only an adapter that was already on starts discovery directly.
		if (isEnabled) {
			mBtAdapter.startDiscovery();
		}

		return 0;
	}

	/**
	 * 此方法作用是关闭蓝牙搜索
	 * 
	 * @param listener
	 */
	public void stopSearch(MPosListeners.StopSearchListener listener) {
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The search receiver is unregistered only while a scan is running, since the finish
		// broadcast removes it otherwise; the listener gets onStopSucc on both paths.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
			if (mReceiver != null) {
				mConext.unregisterReceiver(mReceiver);
				LogUtil.logWithInfo("BTBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
				mReceiver = null;
			}
			listener.onStopSucc();
		} else {
			listener.onStopSucc();
		}
	}

	/**
	 * 此方法作用是关闭蓝牙搜索后连接蓝牙设备 ----异步
	 * 
	 * 
	 * @param deviceName
	 * @param deviceIdentifier
	 * @param listener
	 */
	public void startBluetooth(String deviceName, String deviceIdentifier, MPosListeners.StartBluetoothListener listener) {

		// Runs on a worker thread because startBluetoothSync blocks in socket.connect; the
		// listener is stored in a field so BondBroadcastReceiver can report a later outcome.
		new Thread() {
			public void run() {
				startBluetoothListener = listener;
				boolean isSucc = startBluetoothSync(deviceName, deviceIdentifier);
				LogUtil.logWithInfo("startBluetoothSync isSucc:" + isSucc, "",
						Thread.currentThread().getStackTrace());
				if (isSucc) {
					startBluetoothListener.onSucc();
					LogUtil.logWithInfo("startBluetoothSync listener onSucc", "", Thread.currentThread().getStackTrace());
				} else {
					// Error code 61449 selects the pairing path; errCode keeps whatever value was
					// last set, including values set through setError.
					if (errCode == 61449) {// 尝试与设备配对
						BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
						BluetoothDevice mBtDevice;
						try {
							// getRemoteDevice throws for a malformed address, which is reported to
							// the listener as 61446.
							mBtDevice = mBtAdapter.getRemoteDevice(deviceIdentifier);
						} catch (Exception e) { // get remote bluetooth device error
							listener.onFail(61446, "bluetooth mac error:" + deviceIdentifier);
							e.printStackTrace();
							LogUtil.logWithInfo("bluetooth mac error:" + deviceIdentifier, "", Thread.currentThread().getStackTrace());
							errCode = 61446;
							errMsg = "bluetooth mac error:" + deviceIdentifier;
							return;
						}
						try {
							// Bonding is started only for an unbonded device, and its result
							// arrives later in BondBroadcastReceiver; for a device that is already
							// bonding or bonded, this thread makes no listener callback.
							if (mBtDevice.getBondState() == BluetoothDevice.BOND_NONE) {
								IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
								mBondReceiver = new BondBroadcastReceiver();
								mConext.registerReceiver(mBondReceiver, filter);
								LogUtil.logWithInfo("BondBroadcastReceiver registerReceiver", "",
										Thread.currentThread().getStackTrace());

								// createBond is looked up and invoked by reflection; a failure in
								// receiver registration, lookup or invocation is reported as 61441
								// "bond fail".
								Method creMethod = BluetoothDevice.class.getMethod("createBond");
								LogUtil.logWithInfo("createBond", "", Thread.currentThread().getStackTrace());
								creMethod.invoke(mBtDevice);
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.logWithInfo("bond fail", "", Thread.currentThread().getStackTrace());
							listener.onFail(61441, "bond fail");
							errMsg = "bond fail";
						}
					} else {
						// Every other failure passes on the code and message that
						// startBluetoothSync left in the shared fields.
						listener.onFail(errCode, errMsg);
					}

				}

			}
		}.start();

	}

	/**
	 * 此方法作用是关闭蓝牙搜索后连接蓝牙设备 ----同步
	 * 
	 * @return
	 */
	public boolean startBluetoothSync(String deviceName, String deviceIdentifier) {
		// 判断蓝牙是否连接
		if (isConnected){
			// A repeat call for the address that is already connected succeeds at once and keeps
			// the existing socket.
			if(mDeviceIdentifier.equals(deviceIdentifier))
			{
				LogUtil.logWithInfo("device has connected", "", Thread.currentThread().getStackTrace());
				return true;
			} else {
				// A different address closes the current link and fails with 61448; because
				// stopBluetoothSync clears the flag and the address, a second call then takes the
				// normal connect path.
				isConnected = false;
				// 清除连接标志的同时断开原设备，不留下打开的socket
				stopBluetoothSync();
				LogUtil.logWithInfo("has connected other device,please disconnect first", "", Thread.currentThread().getStackTrace());
				errCode = 61448;
				errMsg = "has connected other device,please disconnect first";
				return false;
			}
		}

		// The name and address are stored before any check, so the disconnect and bond receivers
		// filter broadcasts by this address even when the attempt fails.
		mDeviceName = deviceName;
		mDeviceIdentifier = deviceIdentifier;
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			LogUtil.logWithInfo("no bluetooth adapt", "", Thread.currentThread().getStackTrace());
			errCode = 61440;
			errMsg = "no bluetooth adapt";
			isConnected = false;
			return false;
		}

		// Unlike startSearch, this does not turn the adapter on; a disabled adapter returns false
		// with 61447.
		if (!mBtAdapter.isEnabled()) {
			LogUtil.logWithInfo("bluetooth adapt state off", "", Thread.currentThread().getStackTrace());
			errCode = 61447;
			errMsg = "bluetooth adapt state off";
			isConnected = false;
			return false;
		}

		BluetoothDevice mBtDevice = null;
		try {
			mBtDevice = mBtAdapter.getRemoteDevice(deviceIdentifier);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logWithInfo("bluetooth mac error:" + deviceIdentifier, "", Thread.currentThread().getStackTrace());
			errCode = 61446;
			errMsg = "bluetooth mac error:" + deviceIdentifier;
			isConnected = false;
			return false;
		}

		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();

		try {
			// Uses the insecure RFCOMM variant with CUSTOM_UUID, so the link does not require an
			// authenticated link key.
			socket = mBtDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logWithInfo("create rfcomm fail", "", Thread.currentThread().getStackTrace());
			errCode = 61441;
			errMsg = "create rfcomm fail";
			isConnected = false;
			return false;
		}
		try {
			// connect blocks until the link is up or an IOException is thrown; on failure the
			// socket is closed and set to null, so later send and receive calls report "device is
			// not connected".
			socket.connect();
		} catch (IOException e) {
			LogUtil.logWithInfo("connect timeout", "", Thread.currentThread().getStackTrace());
			LogUtil.logWithInfo("phone model:" + Build.MODEL, "", Thread.currentThread().getStackTrace());
			e.printStackTrace();
			errCode = 61442;
			errMsg = "connect timeout";
			isConnected = false;
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			socket = null;
			return false;
		}
		// On success the error message is cleared, the connection is marked open and the
		// disconnect receiver is registered; errCode keeps its previous value.
		if (socket != null) {
			errMsg = "";
			LogUtil.logWithInfo("connect success", "", Thread.currentThread().getStackTrace());
			isConnected = true;
			registerDeviceStateRecviver();
			return true;
		} else {
			errCode = 61444;
			errMsg = "device is not connected";
			LogUtil.logWithInfo("device is not connected", "", Thread.currentThread().getStackTrace());
			isConnected = false;
			return false;
		}

	}

	/**
	 * 注册设备状态广播接收器
	 */
	private void registerDeviceStateRecviver() {
		// Four actions are registered, but BTConnectionBroadcastReceiver acts only on
		// ACTION_ACL_DISCONNECTED and just logs the others.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Both stop methods set the receiver field to null, so a reconnect after a stop creates a
		// new receiver here.
		if (mConnectionReceiver == null) {
			mConnectionReceiver = new BTConnectionBroadcastReceiver();
		} else {
			if (mConnectionReceiver.isOrderedBroadcast()) {
				mConext.unregisterReceiver(mConnectionReceiver);
				LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
			}
		}
		mConext.registerReceiver(mConnectionReceiver, filter);
		LogUtil.logWithInfo("BTConnectionBroadcastReceiver registerReceiver", "", Thread.currentThread().getStackTrace());
	}

	/**
	 * 此方法作用是断开蓝牙连接 ---异步
	 * 
	 * @param listener
	 */
	public void stopBluetooth(MPosListeners.StopBluetoothListener listener) {
		// Clears the stored identity and error message first, then closes the socket and
		// unregisters the disconnect receiver; the listener gets onStopSucc whether or not a
		// socket existed.
		new Thread() {
			public void run() {
				mDeviceName = "";
				mDeviceIdentifier = "";
				errMsg = "";
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					socket = null;

					// unregisterReceiver throws if the receiver is not registered, so the
					// exception is caught and the field is set to null on both paths.
					if (mConnectionReceiver != null) {
						try {
							mConext.unregisterReceiver(mConnectionReceiver);
							LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "",
									Thread.currentThread().getStackTrace());
							mConnectionReceiver = null;
						} catch (Exception e) {
							e.printStackTrace();
							mConnectionReceiver = null;
						}

					}
					isConnected = false;
					listener.onStopSucc();
				} else {
					LogUtil.logWithInfo("socket == null", "", Thread.currentThread().getStackTrace());
					listener.onStopSucc();

				}
			}
		}.start();

	}

	/**
	 * 此方法作用是断开蓝牙连接 ---同步
	 * 
	 * 
	 * @return
	 */
	public boolean stopBluetoothSync() {
		// Returns true on every path; if a close throws, the method returns before nulling the
		// remaining fields, unregistering the receiver or clearing isConnected.
		mDeviceName = "";
		mDeviceIdentifier = "";
		errMsg = "";

		if (socket == null) {
			isConnected = false;
			LogUtil.logWithInfo("socket == null", "", Thread.currentThread().getStackTrace());
			return true;
		}

		try {
			// The streams stored by bluetoothSend and bluetoothRecv are closed before the socket
			// itself.
			if (socketOut != null)
				socketOut.close();
			if (socketIn != null)
				socketIn.close();
			socket.close();
			socketOut = null;
			socketIn = null;
			socket = null;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}

		if (mConnectionReceiver != null) {
			try {
				mConext.unregisterReceiver(mConnectionReceiver);
				LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "",
						Thread.currentThread().getStackTrace());
				mConnectionReceiver = null;
			} catch (Exception e) {
				e.printStackTrace();
				mConnectionReceiver = null;
			}
		}
		isConnected = false;
		return true;
	}

	/**
	 * 此方法是发送数据
	 * 
	 * @param data
	 * @return
	 */
	public boolean bluetoothSend(byte[] data) {
		// Clearing the reset flag makes getResetState wait for the reply to this send rather than
		// an earlier one.
		isResetSuccess = false;
		if (data == null) {
			errMsg = "send data null";
			return false;
		}
		if (socket == null) {
			errMsg = "device is not connected";
			return false;
		}
		// While bluetoothRecv is waiting, sends are refused unless setResetFlag(true) has been
		// called, which lets a reset command go out during a pending receive.
		if (!resetFlag && isBusy) {
			errMsg = "communication is busy";
			return false;
		}

		LogUtil.logWithInfo("bluetoothSend", "", Thread.currentThread().getStackTrace());
		try {
			// The streams are fetched on each call and kept in fields so stopBluetoothSync can
			// close them.
			socketOut = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			errCode = 61443;
			errMsg = "get output stream fail";
			return false;
		}

		if (socketOut == null) {
			errMsg = "bluetooth output stream null";
			return false;
		}

		try {
			socketIn = socket.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			errCode = 61443;
			errMsg = "get input stream fail";
			return false;
		}
		int oldDataLen = 0;
		try {
			// Pending bytes are removed by one read of up to 2048 bytes and not used, so the next
			// bluetoothRecv mostly sees the reply to this send; anything beyond 2048 bytes stays
			// in the stream.
			oldDataLen = socketIn.available();
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = "read error";
			return false;
		}
		if (oldDataLen != 0) {
			int dataLength = 0;
			byte[] buf = new byte[2048];
			try {
				dataLength = socketIn.read(buf, 0, buf.length);
			} catch (IOException e) {
				e.printStackTrace();
				errMsg = "read fail";
				LogUtil.logWithInfo("test read fail", "", Thread.currentThread().getStackTrace());
				return false;
			}
			if (dataLength > 0) {
				byte[] recData = new byte[dataLength];
				System.arraycopy(buf, 0, recData, 0, dataLength);
			} else {
				LogUtil.logWithInfo("dataLength length:" + dataLength, "", Thread.currentThread().getStackTrace());
			}
		}

		// The framed bytes from OnSend go on the wire, not the raw data; a write or flush failure
		// returns false with "write fail".
		byte[] sendData = BluetoothSend.OnSend(data);
		LogUtil.logWithInfo("bluetoothSend:" + Util.BytesToString(BluetoothSend.OnSend(data)), "", Thread.currentThread().getStackTrace());

		try {
			socketOut.write(sendData);
			socketOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = "write fail";
			return false;
		}
		// Success clears only the message; errCode keeps its last value.
		errMsg = "";

		return true;
	}

	/**
	 * 此方法是接收数据
	 * 
	 * @param timeout
	 * @return
	 */
	public byte[] bluetoothRecv(int timeout) {
		// The timeout is in seconds and covers both the wait for the first bytes and the wait for
		// the rest of the frame; for example, 3 gives a 3000 ms budget measured from the start of
		// the call.
		if (timeout <= 0) {
			errMsg = "timeout error";
			return null;
		}
		if (socket == null) {
			errMsg = "device is not connected";
			return null;
		}

		try {
			socketIn = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			errCode = 61443;
			errMsg = "get input stream fail";
			return null;
		}

		if (socketIn == null) {
			errMsg = "bluetooth input stream null";
			return null;
		}

		byte[] recData = null;
		long time = System.currentTimeMillis();
		int dataLength = 0;
		// isBusy blocks concurrent sends while waiting, and each return path below clears it.
		isBusy = true;
		LogUtil.logWithInfo("bluetoothRecv", "", Thread.currentThread().getStackTrace());
		while (true) {
			// A stop from another thread, such as the disconnect receiver, sets these fields to
			// null, which ends the wait.
			if (socket == null || socketIn == null) {
				recData = null;
				break;
			}
			long timeOff = System.currentTimeMillis() - time;
			long timeOut = timeout * 1000;
			if (timeOff >= timeOut) {
				LogUtil.logWithInfo("read timeout", "", Thread.currentThread().getStackTrace());
				errMsg = "read timeout";
				isBusy = false;
				return null;
			}
			int oldDataLen = 0;
			try {
				oldDataLen = socketIn.available();
			} catch (Exception e) {
				e.printStackTrace();
				errMsg = "read error";
				isBusy = false;
				return null;
			}
			// available() is polled every 50 ms instead of calling a blocking read, so the
			// deadline can be checked between polls.
			if (oldDataLen != 0) {
				int pointer = 0;
				byte[] buf = new byte[4096];
				try {
					// The first chunk goes to offset 0 of a 4096-byte buffer, and pointer tracks
					// how many bytes are filled.
					dataLength = socketIn.read(buf, pointer, buf.length);
					LogUtil.logWithInfo("dataLength:" + dataLength, "", Thread.currentThread().getStackTrace());
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = "read fail";
					isBusy = false;
					return null;
				}
				if (dataLength == -1) {
					errMsg = "input stream buffer error";
					isBusy = false;
					return null;
				}
				pointer += dataLength;
				recData = new byte[dataLength];
				System.arraycopy(buf, 0, recData, 0, recData.length);
				while (true) {
					// Chunks are appended until the length header matches; for example, a first
					// read of 4 bytes is too short, then 8 more bytes make 12, which is complete
					// if bytes 2 and 3 encode 6.
					if (isReceiveALL(recData)) {
						break;
					} else {
						LogUtil.logWithInfo("bluetoothRecv:" + Util.BytesToString(buf), "", Thread.currentThread().getStackTrace());
						LogUtil.logWithInfo("not complete", "", Thread.currentThread().getStackTrace());
						// 剩余数据同样受超时限制，没有数据时不进入阻塞读取
						try {
							while (socketIn.available() == 0) {
								if (System.currentTimeMillis() - time >= timeOut) {
									LogUtil.logWithInfo("read timeout", "", Thread.currentThread().getStackTrace());
									errMsg = "read timeout";
									isBusy = false;
									return null;
								}
								Thread.sleep(50);
							}
						} catch (Exception e) {
							e.printStackTrace();
							errMsg = "read error";
							isBusy = false;
							return null;
						}
						byte[] recData2 = readBluetoothBuf();
						if (recData2 == null) {
							errMsg = "bluetooth received data imcomplete";
							isBusy = false;
							return null;
						}
						// Stops with an error rather than writing past the 4096-byte buffer when
						// the appended data would overflow it.
						if (recData2.length > buf.length - pointer) {
							errMsg = "bluetooth received data too long";
							isBusy = false;
							return null;
						}
						System.arraycopy(recData2, 0, buf, pointer, recData2.length);
						pointer += recData2.length;
						recData = new byte[pointer];
						System.arraycopy(buf, 0, recData, 0, pointer);
					}
				}
				// Rebuilds the result from the first pointer bytes of the buffer, which is the
				// full accumulated frame.
				recData = new byte[pointer];
				System.arraycopy(buf, 0, recData, 0, pointer);
				break;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		// Reached after the loop breaks because the socket or stream was set to null, or after a
		// complete frame is read.
		if (socket == null || socketIn == null) {
			errMsg = "device is not connected";
			isBusy = false;
			return null;
		}
		errMsg = "";
		try {
			// parseData unwraps the frame into the payload kept in recvData; a CommException
			// returns null with "parse receive data fail".
			recvData = BluetoothSend.parseData(recData);
		} catch (CommException e) {
			e.printStackTrace();
			errMsg = "parse receive data fail";
			isBusy = false;
			return null;
		}
		// isBusy is still true at this point, so each successfully parsed frame sets
		// isResetSuccess, which getResetState consumes.
		if (isBusy)
			isResetSuccess = true;

		isBusy = false;
		LogUtil.logWithInfo("bluetooth recv:" + Util.BytesToString(recvData), "", Thread.currentThread().getStackTrace());

		return recvData;
	}

	/**
	 * 判断接受的数据是否完整
	 *
	 * @param data 接收的数据
	 * @return boolean true 为完整，false 数据未发完
	 */
	public boolean isReceiveALL(byte[] data) {

		// A frame has 6 bytes beyond its payload, and the payload length comes from bytes 2 and 3,
		// passed to Util.getInteger as data[3], data[2]; a length of 10 is complete only at
		// exactly 16 bytes, and 18 bytes would also be rejected.
		if (data == null || data.length < 6) {
			return false;
		} else {
			int datalen = Util.getInteger(data[3], data[2]);
			if (datalen != data.length - 6) {
				Log.i("receive", "need receive again");
				return false;
			}
			Log.i("receive", "receive complete");
			return true;
		}

	}

	/**
	 * Reads and clears the flag in one step, so each successful receive yields at most one
	 * Success.
	 */
	private boolean getResetReturn() {
		if (isResetSuccess) {
			isResetSuccess = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 此方法作用是获取重置状态
	 *
	 * @param timeout 重置超时时间
	 * @return ResetState 枚举类，重置状态（Timeout，Success）
	 */
	public ResetState getResetState(int timeout) {
		// Spins without sleeping until the flag is consumed or timeout seconds pass; the deadline
		// is checked before the flag, so a timeout of 0 or less returns Timeout at once.
		long time = System.currentTimeMillis();
		while (true) {
			long timeOff = System.currentTimeMillis() - time;
			long timeOut = timeout * 1000;
			if (timeOff >= timeOut)
				return ResetState.Timeout;
			if (getResetReturn())
				return ResetState.Success;
		}
	}

	/**
	 * 此方法作用是设置重置标志位
	 *
	 * @param flag 重置标志位
	 */
	public void setResetFlag(boolean flag) {
		// When true, bluetoothSend ignores isBusy.
		resetFlag = flag;
	}

	/**
	 * 此方法判断是否忙
	 *
	 * @return isBusy
	 */
	public boolean getBusyFlag() {
		return isBusy;
	}

	// 此方法是读取蓝牙输入流的数据
	private byte[] readBluetoothBuf() {
		// Makes one read of up to 1024 bytes; callers use it only after available() is non-zero,
		// and it returns null with errMsg set on an IOException or end of stream.
		int length = 0;
		byte[] buf = new byte[1024];
		try {
			length = socketIn.read(buf, 0, buf.length);
		} catch (IOException e) {
			e.printStackTrace();
			errMsg = "read fail";
			return null;
		}

		if (length == -1) {
			errMsg = "input stream buffer error";
			return null;
		}
		byte[] bf = new byte[length];
		System.arraycopy(buf, 0, bf, 0, bf.length);
		return bf;
	}

	/**
	 * getResponseData
	 *
	 * @return data
	 */
	public byte[] getResponseData() {
		// Returns the last frame parsed by bluetoothRecv or the array given to setResponseData; a
		// null result also records 61460.
		if (recvData == null) {
			errCode = 61460;
			errMsg = "device response data null";
		}
		return recvData;
	}
	public Hashtable<String,byte[]> getResponseDataTable()
	{
		// The table is filled only through setResponseDataTable, never by this class; a null table
		// records 61460.
		if (mResponseData == null) {
			errCode = 61460;
			errMsg = "device response data null";
		}
		return mResponseData;
	}

	public void setResponseData(byte[] mrecvData)
	{
		recvData = mrecvData;
	}

	public void setResponseDataTable(Hashtable<String, byte[]> mStrResponseDataHashTable)
	{
		mResponseData = mStrResponseDataHashTable;
	}
	public String getBluetoothErrMsg() {
		return errMsg;
	}

	public int getBluetoothErrCode() {
		return errCode;
	}
	
	/**
	 * Lets other components record an error that the getters return; the code stored here is also
	 * what startBluetooth checks for 61449.
	 */
	public void setError(int errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public boolean isBTConnected() {
		return isConnected;
	}

	/**
	 * Reports the connection flag only when the address matches the one last passed to
	 * startBluetoothSync, and false for null or any other address.
	 */
	public boolean isBTConnected(String deviceIdentifier) {
		if (deviceIdentifier == null) {
			return false;
		} else if (!deviceIdentifier.equals(mDeviceIdentifier)) {
			return false;
		} else {
			return isConnected;
		}
	}

	// 蓝牙广播接收器
	private class BTBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread for the lifetime of a search started by startSearch.
			String action = intent.getAction();
			LogUtil.logWithInfo("BTBroadcastReceiver action:" + action, "", Thread.currentThread().getStackTrace());
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Each found device is passed to the search listener by name and address;
				// BluetoothDevice.getName can return null.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				mListener.onDiscoverOneDevice(device.getName(), device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				mListener.onDiscoverComplete();
				if (mReceiver != null) {
					mConext.unregisterReceiver(mReceiver);
					LogUtil.logWithInfo("BTBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
					mReceiver = null;
				}
			}else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				// Any adapter state change restarts discovery; this is how a scan begins after
				// startSearch had to turn the adapter on.
				mBtAdapter.startDiscovery();
			}
		}
	}

	// 蓝牙连接广播接收器
	private class BTConnectionBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logWithInfo("action:" + action, "", Thread.currentThread().getStackTrace());
			// Only ACL disconnects close the link; the other registered actions are only logged.
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// 只处理当前连接设备的断开，其他设备（如耳机）断开时保持连接
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Broadcasts about other devices, such as a headset, are ignored by comparing
				// against the stored address.
				if (!device.getAddress().equals(mDeviceIdentifier))
					return;
				isConnected = false;
				// stopBluetoothSync closes the streams and socket and unregisters this same
				// receiver.
				stopBluetoothSync();
			}
		}
	}

	private class BondBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logWithInfo("action:" + action, "", Thread.currentThread().getStackTrace());
			// BOND_NONE reports failure and removes the receiver, BOND_BONDING is only logged, and
			// BOND_BONDED connects on a worker thread and then removes the receiver.
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice mBtDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// 只处理正在配对的设备，其他设备的配对状态变化不影响
				if (!mBtDevice.getAddress().equals(mDeviceIdentifier))
					return;
				// The address filter above ensures that only the device passed to startBluetooth
				// drives these transitions.
				switch (mBtDevice.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					LogUtil.logWithInfo("paired none", "", Thread.currentThread().getStackTrace());
					// 配对失败或被拒绝
					startBluetoothListener.onFail(61441, "bond fail");
					errMsg = "bond fail";
					if (mBondReceiver != null) {
						mConext.unregisterReceiver(mBondReceiver);
						LogUtil.logWithInfo("BondBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
						mBondReceiver = null;
					}
					break;
				case BluetoothDevice.BOND_BONDING:
					LogUtil.logWithInfo("is pairing device", "", Thread.currentThread().getStackTrace());
					break;
				case BluetoothDevice.BOND_BONDED:
					LogUtil.logWithInfo("device paired", "", Thread.currentThread().getStackTrace());
					// 广播在主线程，连接会阻塞，放到子线程执行
					new Thread() {
						public void run() {
							try {
								// Repeats the socket steps of startBluetoothSync, but reports
								// results to the listener stored by startBluetooth instead of
								// returning them.
								socket = mBtDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
							} catch (Exception e) {
								e.printStackTrace();
								LogUtil.logWithInfo("create rfcomm fail", "", Thread.currentThread().getStackTrace());
								startBluetoothListener.onFail(61441, "create rfcomm fail");
								errMsg = "create rfcomm fail";
								return;
							}
							try {
								socket.connect();
							} catch (IOException e) {
								LogUtil.logWithInfo("socket connect timeout", "", Thread.currentThread().getStackTrace());
								LogUtil.logWithInfo("phone model:" + Build.MODEL, "", Thread.currentThread().getStackTrace());
								e.printStackTrace();
								startBluetoothListener.onFail(61442, "connect timeout");
								errMsg = "connect timeout";
								return;
							}
							if (socket != null) {
								// The stored address was set by the earlier startBluetoothSync
								// attempt, so isBTConnected for that address is true once this
								// succeeds.
								isConnected = true;
								LogUtil.logWithInfo("connect success", "", Thread.currentThread().getStackTrace());
								startBluetoothListener.onSucc();
								registerDeviceStateRecviver();
							} else {
								startBluetoothListener.onFail(61444, "device is not connected");
								errMsg = "device is not connected";
								LogUtil.logWithInfo("device is not connected", "", Thread.currentThread().getStackTrace());
							}
						}
					}.start();
					// 配对已完成，连接成功与否都注销配对广播接收器
					if (mBondReceiver != null) {
						mConext.unregisterReceiver(mBondReceiver);
						LogUtil.logWithInfo("BondBroadcastReceiver unregisterReceiver", "", Thread.currentThread().getStackTrace());
						mBondReceiver = null;
					}
					break;
				}
			}
		}
	}

}
