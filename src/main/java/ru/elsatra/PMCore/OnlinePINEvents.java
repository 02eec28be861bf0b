package ru.elsatra.PMCore;

/**
 * Receives the TMS online PIN flag once the update check has answered or failed.
 */
public abstract class OnlinePINEvents {
    public abstract void setOnlinePIN(Boolean onlinePINEnabled);
}
