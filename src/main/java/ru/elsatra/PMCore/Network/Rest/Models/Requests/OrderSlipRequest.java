/*
 * Request body naming, by transaction id, the order whose slip is wanted.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class OrderSlipRequest {
    public String trans_id;
}
