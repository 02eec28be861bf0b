package ru.elsatra.PMCore;

import android.bluetooth.BluetoothDevice;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;

/**
 * The listener PMEngine reports to (PMEngine.Events). Every callback does nothing by default, so a
 * listener overrides only the ones it needs. Callbacks come on worker threads, except the device
 * scan ones, which come on the main thread.
 */
public abstract class PMEngineEvents {
    public void errorOccured(int code, String message) {
    }

    public void loginSuccess(LoginResponse response) {
    }

    /**
     * addInfo is null, a String (card number or reader serial) or a PurchaseResult.
     */
    public void paymentStatusUpdated(PMEngine.PMStatus status, Object addInfo) {
    }

    public void updateRequired() {
    }

    public void paymentDataReceived(PurchaseResult result) {
    }

    public void getPaymentsResult(GetPaymentsResponse result) {
    }

    public void reversalPaymentResult(String orderId, int code) {
    }

    public void giftDataReceived(String data) {
    }

    public void checkUpdates(Boolean available) {
    }

    public void deviceScanFinished() {
    }

    public void deviceListUpdated(BluetoothDevice device) {
    }
}
