package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/**
 * Reply of getslipcheque. No caller reads more than the base fields.
 */
public class SlipResponse extends BaseResponse {
}
