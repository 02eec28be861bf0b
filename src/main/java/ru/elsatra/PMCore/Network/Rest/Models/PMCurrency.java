/*
 * Holds a currency's code and display symbol; the symbol defaults to an empty string.
 */
package ru.elsatra.PMCore.Network.Rest.Models;

public class PMCurrency {
  public String code;
  public String symbol = "";
}
