package ru.elsatra.PMCore.Network.Rest

/*
 * @do Transmition Protocol
 */
interface TransmitionProtocol {

    /**
     * The url is a plain string; this interface enforces no format on it.
     */
    fun start(url: String)

}
