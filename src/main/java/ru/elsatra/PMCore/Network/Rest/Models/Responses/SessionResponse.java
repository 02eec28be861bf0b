package ru.elsatra.PMCore.Network.Rest.Models.Responses;

public class SessionResponse extends BaseResponse {
    /**
     * Text holding the server's RSA public key as a PEM block.
     */
    public String session;
    public String key_id;
}
