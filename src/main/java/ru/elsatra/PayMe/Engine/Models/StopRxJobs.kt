/*
 * Abstract base with one stopJob hook that subclasses must implement.
 */
package ru.elsatra.PayMe.Engine.Models

abstract class StopRxJobs {
     abstract fun stopJob()
}
