/*
 * Open base whose showUrl does nothing unless a subclass overrides it.
 */
package ru.elsatra.PayMe.Engine.Models

open class ShowUrlWebsocket {
    open fun showUrl (){

    }
}
