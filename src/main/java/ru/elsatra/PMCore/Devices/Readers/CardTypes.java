/*
 * The kind of card a reader read, passed along with the card data.
 */
package ru.elsatra.PMCore.Devices.Readers;

public enum CardTypes {
    Magnet,
    EMV,
    PayPass,
    Unknown
}
