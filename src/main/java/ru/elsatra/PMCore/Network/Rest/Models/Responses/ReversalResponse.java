/*
 * Reply that adds, to the base fields, a transaction id and a response code.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class ReversalResponse extends BaseResponse {
    public String trans_id;
    public int response_code;
}
