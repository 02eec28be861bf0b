/*
 * Payment request body: the amount and the latitude and longitude where it is made, a description
 * and the customer's contacts, reader serial and model, client OS, app version and device name,
 * extra info, merchant and terminal ids, the phone id, two reader data strings and the signature
 * id.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class PaymentRequest {
    public double payment_amount;
    public double payment_lat;
    public double payment_lng;
    public String payment_description;
    public String customer_email;
    public String customer_phone;
    public String device_serial;
    public int device_model_id;
    public String client_os;
    public String client_app_version;
    public String client_device_name;
    public String payment_info;
    public String merchant_id;
    public String terminal_id;
    public String phoneId;
    public String device_ice_data1;
    public String device_ice_data2;
    /**
     * The id the sign upload returned.
     */
    public String customer_sign;
}
