package ru.elsatra.PMCore;

/**
 * Results of a reader update through the TMS websocket.
 */
public abstract class ReaderUpdateEvents {
    public abstract void UpdateResult(Boolean result);

    public abstract void DisableInternet();

    public abstract void errorOccured(int errorCode, String error);
}
