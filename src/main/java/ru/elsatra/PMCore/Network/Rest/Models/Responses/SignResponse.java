/*
 * Reply that adds, to the base fields, the id the sign upload returns.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class SignResponse extends BaseResponse {
    public String id;
}
