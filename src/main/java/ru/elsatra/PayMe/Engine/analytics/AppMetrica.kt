/*
 * Sends analytics events to Yandex AppMetrica by filling in the login and click hooks of
 * BaseAnalytics. initial activates the SDK with appmetrica_key and turns on activity auto-tracking
 * for the application. login and click then report named events with small JSON attribute strings.
 */
package ru.elsatra.PayMe.Engine.analytics

import android.app.Application
import android.content.Context

import com.orhanobut.logger.Logger
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import ru.elsatra.PMCore.PMEngine

object AppMetrica: BaseAnalytics() {

    var appmetrica_key = "YOUR_APPMETRICA_API_KEY"

    init {
        Logger.d("AppMetrica initialize")
    }

     fun initial(context: Context, application: Application){
        val config = YandexMetricaConfig.newConfigBuilder(appmetrica_key).build()
        YandexMetrica.activate(context, config)
        YandexMetrica.enableActivityAutoTracking(application)
    }

    override fun login(saveToken: Boolean) {
        // saveToken is sent as a quoted string, for example {"saveToken":"true"}.
        YandexMetrica.reportEvent("login", """{"saveToken":"${saveToken}"}""")
    }

    override fun click(message: String) {
        // No part of the access token is sent. With no current user the event is dropped and only
        // logged.
        try {
            // The attributes hold the server label from getSrv and the current user's id.
            YandexMetrica.reportEvent(
                message,
                """{"src":"${getSrv()}","userid":"${PMEngine.CurrentUser.user_id}"}"""
            )
        }
        catch (ex: java.lang.Exception){
            ru.elsatra.PMCore.Logger.e("Appmetrica", "Error in reportEvent with getToken()")
        }
    }
}
