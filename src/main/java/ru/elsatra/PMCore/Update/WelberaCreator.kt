package ru.elsatra.PMCore.Update

class WelberaCreator: Creator() {
    /**
     * The narrower return type gives callers a WelberaUpdater without a cast.
     */
    override fun factoryMethod(): WelberaUpdater {
        return WelberaUpdater()
    }
}
