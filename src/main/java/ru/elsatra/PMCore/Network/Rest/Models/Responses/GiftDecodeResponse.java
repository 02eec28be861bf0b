/*
 * Reply that adds, to the base fields, the decrypted data text.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class GiftDecodeResponse extends BaseResponse {
    public String decrypted_data;
}
