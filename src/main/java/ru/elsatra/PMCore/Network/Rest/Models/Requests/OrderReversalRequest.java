/*
 * Request body naming, by transaction id, the order to reverse.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class OrderReversalRequest {
    public String trans_id;
}
