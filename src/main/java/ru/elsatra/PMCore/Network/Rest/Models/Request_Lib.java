package ru.elsatra.PMCore.Network.Rest.Models;

/**
 * The HTTP library BaseWebService sends requests with.
 */
public enum Request_Lib {
    apache,
    okhttp
}
