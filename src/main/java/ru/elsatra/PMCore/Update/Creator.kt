/*
 * Abstract factory base whose subclasses supply a concrete Updater instance.
 */
package ru.elsatra.PMCore.Update

abstract class Creator {
    abstract fun factoryMethod(): Updater
}
