package ru.elsatra.PMCore.Network.Rest.Models.Requests;

/**
 * Body of ic_cid_check. No caller sets any field, so it has none.
 */
public class CheckCardRejectStatusRequest {
}
