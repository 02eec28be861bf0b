package ru.elsatra.PMCore.Update;

/**
 * Result of the TMS update check.
 */
public abstract class UpdaterEvents {
    public abstract void checkUpdates(Boolean available);

    public abstract void errorOccured(int errorCode, String error);
}
