package ru.elsatra.PMCore

/*
 * @do Callback receiving the result of a version check
 */
abstract class CheckVersionEvents {

    /**
     * The flag is nullable, so implementations must handle null as well as true and false.
     */
    abstract fun checkVersion(equalsOrBigger:Boolean?)

}
