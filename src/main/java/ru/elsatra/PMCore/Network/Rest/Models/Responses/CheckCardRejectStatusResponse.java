package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/**
 * Reply of ic_cid_check. No caller reads more than the base fields.
 */
public class CheckCardRejectStatusResponse extends BaseResponse {
}
