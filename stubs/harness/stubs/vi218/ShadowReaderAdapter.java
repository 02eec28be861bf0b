// Stand-in for the radio side of android.bluetooth.BluetoothAdapter's discovery: the broadcasts a real scan makes.
package stubs.vi218;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Register for all tests: {@code shadows=stubs.vi218.ShadowReaderAdapter} in robolectric.properties.
 * startDiscovery (adapter on) broadcasts, on the main looper, ACTION_DISCOVERY_STARTED, then
 * ACTION_FOUND (EXTRA_DEVICE, EXTRA_NAME, EXTRA_RSSI) for each device in range, then
 * ACTION_DISCOVERY_FINISHED; cancelDiscovery ends a running one with ACTION_DISCOVERY_FINISHED.
 * The adapter is new in each test, and so is its list of devices in range.
 */
@Implements(BluetoothAdapter.class)
public class ShadowReaderAdapter extends ShadowBluetoothAdapter {

    private final List<BluetoothDevice> inRange = new ArrayList<>();

    /** A device switched on near the phone: discovery finds it. */
    public synchronized void inRange(BluetoothDevice device) {
        if (!inRange.contains(device))
            inRange.add(device);
    }

    @Implementation
    protected boolean startDiscovery() {
        if (!isEnabled())
            return false;
        super.startDiscovery();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        main.post(() -> {
            List<BluetoothDevice> found;
            synchronized (this) {
                found = new ArrayList<>(inRange);
            }
            for (BluetoothDevice device : found) {
                if (!isDiscovering())
                    return; // cancelled: cancelDiscovery has announced the end
                send(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            }
            if (isDiscovering()) {
                super.cancelDiscovery();
                send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        });
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            super.cancelDiscovery();
            new Handler(Looper.getMainLooper()).post(() -> send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
        }
        return true;
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
