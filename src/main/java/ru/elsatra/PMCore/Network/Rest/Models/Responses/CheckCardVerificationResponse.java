/*
 * Reply that adds, to the base fields, whether a signature is required.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class CheckCardVerificationResponse extends BaseResponse {
    public boolean sign_required;
}
