package ru.elsatra.PMCore.Devices.Readers.Welbera;

import ru.elsatra.PMCore.Devices.Readers.CardTypes;

/**
 * What a Welbera reader reports upward (to Vi218).
 */
public interface WelberaReaderEvents {
    void ReaderReady();

    void ICEDataReceived(String sn, String data1, String data2, CardTypes cardType, String track2);

    void MagDataReceived(String sn, String magData);
}
