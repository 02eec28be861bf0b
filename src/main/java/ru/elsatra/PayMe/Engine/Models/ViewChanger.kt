package ru.elsatra.PayMe.Engine.Models

import ru.elsatra.PayMe.ActivityMain

class ViewChanger(types :  ViewType) {
    var type1 = types

    fun change(_type : ViewType){
        // Runs before type1 changes, even if _type equals the current type.
        ActivityMain.stopRxJobs.stopJob()
        type1 = _type
    }
}
