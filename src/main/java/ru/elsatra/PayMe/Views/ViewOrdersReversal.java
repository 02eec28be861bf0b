/*
 * Hosts the list of payments that can be reversed, and it drives the whole load. The constructor
 * installs itself as the single PMEngine.Events listener and then requests the payments. The
 * payments result replaces the list and adapter, and a reversal result marks the matching
 * transaction. Each UI change is posted to the view's thread.
 */
package ru.elsatra.PayMe.Views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.GetPaymentsResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Transaction;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PayMe.Engine.Adapters.TransactionsAdapter;
import ru.elsatra.PayMe.R;

public class ViewOrdersReversal extends FrameLayout {
    private ListView llContent;
    private LinearLayout llLoading;
    private TextView tvNoOrders;
    TransactionsAdapter adapter;
    /**
     * Stays null until a non-empty payments result arrives, and the "no orders" text depends on
     * that.
     */
    ArrayList<Transaction> transactions = null;

    public ViewOrdersReversal(Context context) {
        super(context);
        inflate(context, R.layout.view_rev_layout, this);
        llContent = (ListView) findViewById(R.id.llContent);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        tvNoOrders = (TextView) findViewById(R.id.tvNoOrders);

        // Assigning the static field replaces any listener installed before. It is set before
        // getPayments so the result cannot arrive unheard.
        PMEngine.Events = new PMEngineEvents() {

            @Override
            public void getPaymentsResult(GetPaymentsResponse result) {
                updateTransactions(result);
            }

            @Override
            public void reversalPaymentResult(String paymentId, int errorCode) {
                // Only a success code, 0, for a matching id changes anything. The loop stops at
                // the first match, and the redraw is posted so it runs on the UI thread.
                for (Transaction t : transactions) {
                    if (t._id.equals(paymentId) && errorCode == 0) {//reversaled. блокируем кнопку
                        t.reversaled = 1;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        break;
                    }
                }
            }
        };
        PMEngine.getPayments();
    }

    private void updateTransactions(GetPaymentsResponse result) {
        // An empty or null list keeps the previous transactions and adapter. On a first load both
        // stay null.
        if (result.transactions != null && result.transactions.size() > 0) {
            transactions = (ArrayList<Transaction>) result.transactions;
            adapter
                    = new TransactionsAdapter(getContext(), transactions);
        }
        // This runs on the UI thread. The loading panel is always hidden. When no data ever
        // arrived, no adapter is set and the "no orders" text appears.
        post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) llContent.setAdapter(adapter);
                llLoading.setVisibility(GONE);
                if (transactions == null) tvNoOrders.setVisibility(VISIBLE);
            }
        });
    }
}
