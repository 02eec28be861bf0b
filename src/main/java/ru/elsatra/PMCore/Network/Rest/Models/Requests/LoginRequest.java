/*
 * Login request body: the app token, the credentials, the locale, the phone id and the client's
 * OS, app version and device name.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

public class LoginRequest {
    public String app_token;
    public String login;
    public String password;
    public String locale;
    public String phoneId;
    public String client_os;
    public String client_app_version;
    public String client_device_name;
}
