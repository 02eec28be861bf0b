/*
 * Enumerates transaction kinds; bank card is the only value.
 */
package ru.elsatra.PMCore.Network.Rest.Models;

public enum TransactionType {
    BankCard
}
