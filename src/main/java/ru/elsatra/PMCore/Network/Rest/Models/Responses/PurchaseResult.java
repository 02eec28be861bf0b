package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class PurchaseResult extends BaseResponse {
    public int response_code;
    public String response_description;
    /**
     * Hex data for the reader's last transaction step.
     */
    public String emv_data;
}
