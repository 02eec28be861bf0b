package ru.elsatra.PMCore.Network.Rest.Models;

import java.util.Date;

/**
 * One payment of the payments list.
 */
public class Transaction {
    public String _id;
    public Date date;
    public String pan;
    public double amount;
    public boolean can_reversal;
    /**
     * 1 when the payment has been reversed, else 0.
     */
    public int reversaled;
    /**
     * UI state only, not sent by the server.
     */
    public boolean isExpanded;
}
