/*
 * Lists the views that ViewChanger can switch between.
 */
package ru.elsatra.PayMe.Engine.Models

enum class ViewType {
    new_payment,
    history,
    settings,
    about,
    logout
}
