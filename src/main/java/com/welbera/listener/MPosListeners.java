/*
 * Groups four callback interfaces: search reports each device by name and address and then
 * completion, and connect reports success or a failure code with message.
 */
package com.welbera.listener;

/**
 * Callbacks of BluetoothManager's asynchronous search and connect calls.
 */
public class MPosListeners {

	public interface StartSearchListener {
		void onDiscoverOneDevice(String name, String address);

		void onDiscoverComplete();
	}

	public interface StopSearchListener {
		void onStopSucc();
	}

	public interface StartBluetoothListener {
		void onSucc();

		void onFail(int code, String msg);
	}

	public interface StopBluetoothListener {
		void onStopSucc();
	}
}
