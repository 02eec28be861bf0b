/*
 * Contract for an about screen that is filled and wired from an AboutHelper.
 */
package ru.elsatra.PayMe.Views;

import ru.elsatra.PayMe.Engine.Helpers.AboutHelper;

public interface AboutView {
    void setListeners(AboutHelper helper);
    void setParams(AboutHelper helper);
}
