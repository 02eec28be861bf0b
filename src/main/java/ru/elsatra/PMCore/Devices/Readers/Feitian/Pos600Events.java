package ru.elsatra.PMCore.Devices.Readers.Feitian;

import ru.elsatra.PMCore.Devices.Readers.CardTypes;

/**
 * Feitian
 */

public interface Pos600Events {
    /**
     * <pre>Возникает когда ридер готов к работе</pre>
     */
    void ReaderReady();

    /**
     * <pre>данные с ICE карты</pre>
     * @param emvData данные чипа
     * @param pan номер карты。
     * @param cardType тип карты
     * @param tracks 2-я дорожка
     */
    void ICEDataReceived(String emvData, String pan, CardTypes cardType, String tracks);

    /**
     * <pre>данные с магнитной полосы</pre>
     * @param accountData данные аккаунта
     * @param track2 2-я дорожка
     */
    void MagDataReceived(String accountData, String track2);
}
