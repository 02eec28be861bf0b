package ru.elsatra.PMCore.Network.Rest;

/**
 * A raw server reply: the body text and the HTTP status.
 */
public class ApiReply {
    public String data;
    public int status;

    public ApiReply(String data, int status) {
        this.data = data;
        this.status = status;
    }
}
