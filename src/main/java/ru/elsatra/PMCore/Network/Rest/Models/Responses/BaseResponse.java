package ru.elsatra.PMCore.Network.Rest.Models.Responses;

/**
 * Fields every server reply carries: code 0 or 3 means the reply is accepted.
 */
public class BaseResponse {
    public int code;
    public String message;
}
