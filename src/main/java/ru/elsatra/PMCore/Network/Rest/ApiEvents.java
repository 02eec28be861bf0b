/*
 * A subclass receives each REST result through its own typed method, with a payment's success and
 * its failure kept apart, so one object can follow the whole exchange with the server.
 */
package ru.elsatra.PMCore.Network.Rest;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.CheckCardVerificationResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.GiftDecodeResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SessionResponse;

/**
 * Results of BaseApiManager calls, delivered on the request thread.
 */
public abstract class ApiEvents {
    public abstract void loginSuccess();

    public abstract void sessionReceived(SessionResponse sessionResponse);

    public abstract void CVMCheckResult(CheckCardVerificationResponse checkCardVerificationResponse);

    public abstract void paymentSuccess(PurchaseResult purchaseResult);

    /**
     * purchaseResult is null when no response came back.
     */
    public abstract void paymentFailed(PurchaseResult purchaseResult);

    public abstract void getPaymentsResult(GetPaymentsResponse getPaymentsResponse);

    /**
     * The only method here with a body; it is empty, so a subclass overrides it only if it wants
     * to react when a reversal begins.
     */
    public void OrderReversalStarted() {
    }

    /**
     * code is given as a plain int, next to the orderId it belongs to.
     */
    public abstract void OrderReversaled(String orderId, int code);

    public abstract void GiftDataResult(GiftDecodeResponse response);

    /**
     * received is a boxed Boolean, so an implementation has to allow for null before unboxing it.
     */
    public abstract void checkUpdates(Boolean received);
}
