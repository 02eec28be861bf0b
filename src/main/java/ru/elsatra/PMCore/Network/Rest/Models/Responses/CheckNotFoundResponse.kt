package ru.elsatra.PMCore.Network.Rest.Models.Responses

/**
 * Response body with a status code, error and message, typed as BaseResponse.
 */
data class CheckNotFoundResponse(
    var statusCode:Int,
    var error: String,
    var message:String
):BaseResponse()
