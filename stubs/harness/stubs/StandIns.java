// Starts the stand-ins of what a device or a server would give the app: the host's keystore, the payment and
// TMS server, the readers.
package stubs;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.keystore.AndroidKeyStore;
import stubs.server.PayServer;

public final class StandIns {
    private StandIns() {
    }

    /** Everything the app meets at its start; call it inside the Robolectric sandbox, before the activity. */
    public static PayServer start() {
        AndroidKeyStore.install();
        // a device has an ANDROID_ID (the app sends it as phoneId); Robolectric's is unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f6a2c9d5b1e8047");
        // the phone is on Wi-Fi (the app asks for a connected WIFI or MOBILE network); Robolectric's have no type name
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        return PayServer.start();
    }
}
