// Starts the stand-ins of what a device or a server would give the app: the host's keystore, the payment and
// TMS server, the readers.
package stubs;

import stubs.keystore.AndroidKeyStore;
import stubs.server.PayServer;

public final class StandIns {
    private StandIns() {
    }

    /** Everything the app meets at its start; call it inside the Robolectric sandbox, before the activity. */
    public static PayServer start() {
        AndroidKeyStore.install();
        return PayServer.start();
    }
}
