package ru.elsatra.PayMe.Engine.Models

import ru.elsatra.PayMe.ActivityMain

class ViewChanger(type :  ViewType) {
    var type = type

    fun change(_type : ViewType){
        // Runs before type changes, even if _type equals the current type.
        ActivityMain.stopRxJobs.stopJob()
        type = _type
    }
}
