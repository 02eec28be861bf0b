/*
 * Base for analytics back ends, with empty login and click hooks and helpers that derive a server
 * label and a shortened token from PMEngine state.
 */
package ru.elsatra.PayMe.Engine.analytics

import ru.elsatra.PMCore.PMEngine

abstract class BaseAnalytics {
    fun getToken(): String {
        // Joins characters 0–31 and 96–127 of the access token, so a token shorter than 128
        // characters makes substring throw.
        return PMEngine.CurrentUser?.access_token?.substring(0,32) + PMEngine.CurrentUser?.access_token?.substring(96, 128)
    }

    fun getSrv(): String {
        // Only exact matches count, so any other address, including one without the trailing
        // slash, is labelled prod.
        return when(PMEngine.getAddress()){
            "https://kz-0-api-mobile.service.example/" -> "kz-0"
            "https://beta-api-mobile.service.example/" -> "beta"
            "https://bo-0-api-mobile.service.example/" -> "bo-0"
            "https://kz-1-api-mobile.service.example/" -> "kz-1"
            "https://mob-0-api-mobile.service.example/" -> "mob-0"
            "https://bo-1-api-mobile.service.example/" -> "bo-1"
            "https://stage-api-mobile.service.example/" -> "stage"
            "https://test-api-mobile.service.example/" -> "test-api"
            else -> "prod"
        }
    }

    open fun login(saveToken: Boolean){ }

    open fun click(message: String) { }
}
