/*
 * Carries a minimum and a maximum transaction amount as two doubles.
 */
package ru.elsatra.PMCore.Network.Rest.Models;

public class Limits {
    public double min_transaction;
    public double max_transaction;
}
