/*
 * Request body with a single field, the phone id.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class GetUserRequest {
    public String phoneId;
}
