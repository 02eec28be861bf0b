/*
 * Request body carrying the reader's serial, model id and two reader data strings.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class CheckCardVerificationRequest {
    public String device_ice_data1;
    public String device_ice_data2;
    public String device_serial;
    public int device_model_id;
}
