/*
 * Callback that receives a numeric response code and its description text.
 */
package ru.elsatra.PMCore.Network.Rest;

public interface IBaseWebEvents {
    void OnEventOccured(int responseCode, String responseDescription);
}
