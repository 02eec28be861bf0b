/*
 * Carries a login result on top of the BaseResponse fields: the access token, limits, currency and
 * user details. Text fields default to empty and user_id to zero.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Responses;

import ru.elsatra.PMCore.Network.Rest.Models.Limits;
import ru.elsatra.PMCore.Network.Rest.Models.PMCurrency;

public class LoginResponse extends BaseResponse {
    public String access_token;
    public Limits limits;
    public PMCurrency currency;
    public int user_id = 0;
    public String user_name = "";
    public String client_name = "";
    public String city = "";
}
