/*
 * Shows a list of transactions as expandable ViewOrderRevItem controls and keeps only one of them
 * open. getView builds a new control on each call, sets its reversal state from the transaction
 * and adds it to a list of recent controls. When a control's expansion changes, the isExpanded
 * flag of every other transaction is cleared, and each tracked control whose transaction is not
 * expanded is collapsed.
 */
package ru.elsatra.PayMe.Engine.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.elsatra.PMCore.Network.Rest.Models.Transaction;
import ru.elsatra.PayMe.Views.ViewOrderRevItem;

public class TransactionsAdapter extends ArrayAdapter<List<Transaction>>{
    /**
     * Kept by reference, so getCount and getView read the caller's list as it is at that moment.
     */
    private List<Transaction> transactions;
    private ArrayList<ViewOrderRevItem> transactionControls;

    public TransactionsAdapter(Context context, List<Transaction> objects) {
        super(context, 0);
        this.transactions = objects;
        this.transactionControls = new ArrayList<>();
    }

    @Override
    public int getCount() { return transactions.size(); }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Transaction transaction = transactions.get(position);
        final ViewOrderRevItem control = new ViewOrderRevItem(getContext(), transaction, true);
        if (transaction.reversaled == 1) control.setReversaled(true);
        if (!transaction.can_reversal) control.setReversable(false);
        control.Events = new ViewOrderRevItem.OnExpanded() {
            @Override
            public void onExpandedChanged(boolean isExpanded) {
                for (int i = 0; i < transactions.size(); i++)
                    if (i != position)
                        transactions.get(i).isExpanded = false;

                for (ViewOrderRevItem elem : transactionControls)
                    if (!elem.transaction.isExpanded)
                        elem.closeExpander();
            }
        };
        // Only the 30 most recent controls are kept, with older ones dropped from the front, so a
        // collapse reaches only controls still in this list.
        transactionControls.add(control);
        while (transactionControls.size() > 30) transactionControls.remove(0);
        return control;
    }
}
