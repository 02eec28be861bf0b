package ru.elsatra.PMCore.Network.Rest;

/**
 * The payment API client PMEngine uses; every call is inherited from BaseApiManager.
 */
public class PayMeApiManager extends BaseApiManager {
    public PayMeApiManager(String locale) {
        super(locale);
    }
}
