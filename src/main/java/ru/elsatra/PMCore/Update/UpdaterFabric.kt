package ru.elsatra.PMCore.Update

/**
 * Always returns the Welbera updater, whatever the reader is.
 */
class UpdaterFabric {
    fun getUpdaterForReader()= WelberaCreator().factoryMethod()
}
