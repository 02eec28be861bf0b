/*
 * Request body carrying a serial, one reader data string and the device model id.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class GiftDecodeRequest {
    public String sn;
    public String ice_data1;
    public int device_model_id;
}
