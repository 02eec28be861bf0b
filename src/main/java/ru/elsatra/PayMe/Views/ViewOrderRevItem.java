/*
 * Builds one row of the payment history for a single Transaction. It shows the id, date, card
 * number with a brand prefix, formatted amount and currency, and a reversal button. The
 * constructor inflates the layout, binds the child views in initialize, fills them from the
 * transaction, and then applies the reversed, reversal-mode and expanded states in that order.
 * Pressing the button asks for confirmation and, in reversal mode, calls PMEngine.paymentReversal.
 * The outcome arrives through PMEngine.Events, not in this class. The expanded flag is stored on
 * the Transaction, so a newly built row reopens as it was left.
 */
package ru.elsatra.PayMe.Views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.elsatra.PMCore.Network.Rest.Models.Transaction;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.Engine.analytics.AppMetrica;
import ru.elsatra.PayMe.R;

public class ViewOrderRevItem extends RelativeLayout {

    /**
     * Called only when the row expands; collapsing does not call it. Callers assign it after
     * construction, so it is still null while the constructor restores an expanded row, and that
     * restore fires no callback.
     */
    public OnExpanded Events;

    public interface OnExpanded {
        void onExpandedChanged(boolean expanded);
    }

    TextView tvSum;
    TextView tvCurrencyLabel;
    TextView tvKops;
    TextView tvKopsLabel;
    TextView tvDate;
    TextView tvPan;
    TextView txtOrderNuumb;
    TextView lblReversaled;
    Button btnYes;
    LinearLayout llCompleteAmount;
    ScrollView svTransactions;
    TextView tvReversalLabel;
    ProgressBar pbReversal;

    /**
     * The row reads its display values from this object and writes isExpanded back into it, so the
     * expand state belongs to the model rather than to the view.
     */
    public Transaction transaction;

    public ViewOrderRevItem(final Context context, final Transaction transaction, final Boolean isReversal) {
        super(context);

        this.transaction = transaction;
        // The layout must be inflated and its views looked up before any text is set below.
        // initialize also reads PMEngine.CurrentUser for the currency symbol, so a current user
        // must exist.
        inflate(context, R.layout.view_rev_item_layout, this);
        initialize(context);


        txtOrderNuumb.setText(transaction._id);
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        tvDate.setText(dateFormat.format(transaction.date));

        tvPan.setText(transaction.pan);
        String amountStr;
        // A whole amount drops its decimals, so 150.0 shows as "150", while 150.5 shows as
        // "150.50".
        if (transaction.amount % 1 == 0)
            amountStr = String.format(Locale.US,"%d", (int)transaction.amount);
        else {
            amountStr = String.format(Locale.US,"%.2f", transaction.amount);
        }
        tvSum.setText(amountStr);
        Typeface robotoRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Regular.ttf");
        tvCurrencyLabel.setTypeface(robotoRegular);

        btnYes.setEnabled(transaction.can_reversal);

        // The brand comes from the first digit of the PAN: "4…" gets a "VISA " prefix and "5…"
        // gets "MC ". Any other first digit leaves the number unchanged.
        if (transaction.pan.charAt(0) =='4'){
            tvPan.setText("VISA "+tvPan.getText());
        }else if (transaction.pan.charAt(0) == '5'){
            tvPan.setText("MC "+tvPan.getText());
        }

        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMetrica.INSTANCE.click("PaymentsHistory_Reversal");
                DialogHelper dh = new DialogHelper();
                // The confirmation text joins the raw double to the user's currency symbol, so
                // 150.0 shows as "150.0" followed by the symbol. The negative button has no
                // handler, so cancelling leaves the row unchanged.
                dh.ShowAskDialog(context, "Отменить платёж на сумму " +
                        transaction.amount + PMEngine.CurrentUser.currency.symbol + "?"
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                if (isReversal)
                                    PMEngine.paymentReversal(transaction._id);
                                // The button is swapped for the progress bar and "cancelling"
                                // label even when isReversal is false and no request is sent.
                                // Nothing in this class restores the button afterwards.
                                btnYes.setVisibility(View.GONE);
                                pbReversal.setVisibility(View.VISIBLE);
                                tvReversalLabel.setText("Отмена платежа...");
                            }
                        }, null);


            }
        });

        // This runs before the reversal-mode check below, so an already reversed row keeps its
        // visible "Отменено" label there.
        if (transaction.reversaled == 1) {
            setReversaled(true);
        }

        // Outside reversal mode the button is always hidden. The status label stays only when
        // reversaled is non-zero.
        if (!isReversal) {
            btnYes.setVisibility(GONE);
            if (transaction.reversaled == 0)
                tvReversalLabel.setVisibility(GONE);
        }

        // This goes through showHideControl, which finds the scroll view not visible and opens it,
        // restoring an expanded row.
        if (transaction.isExpanded) showHideControl();

    }
    private void initialize(final Context context){
        llCompleteAmount  = (LinearLayout) findViewById (R.id.llCompleteAmount);
        btnYes = (Button) findViewById(R.id.btnYes);
        tvPan = (TextView) findViewById(R.id.tvPan);
        txtOrderNuumb = (TextView) findViewById(R.id.tvOrderNum);
        lblReversaled = (TextView) findViewById(R.id.lblReversaled);

        tvSum = (TextView) findViewById(R.id.tvOrderAmount);
        tvCurrencyLabel = (TextView) findViewById(R.id.tvCurrencyLabel);
        tvCurrencyLabel.setText(" " + PMEngine.CurrentUser.currency.symbol + " ");
        Typeface robotoRegular = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Regular.ttf");
        tvCurrencyLabel.setTypeface(robotoRegular);
        tvKops = (TextView) findViewById(R.id.tvKops);
        tvKopsLabel = (TextView) findViewById(R.id.tvKopsLabel);
        tvDate = (TextView) findViewById(R.id.tvDate);

        svTransactions = (ScrollView) findViewById(R.id.svTransacions);
        tvReversalLabel = (TextView) findViewById(R.id.tvReversalLabel);
        pbReversal = (ProgressBar) findViewById(R.id.pbReversal);
    }

    /**
     * Toggles on the scroll view's current visibility, not on transaction.isExpanded. Expanding
     * sets the flag, applies the highlight background and notifies Events. Collapsing delegates to
     * closeExpander.
     */
    public void showHideControl() {
        if (svTransactions.getVisibility()==View.VISIBLE) {
            closeExpander();
        } else {
            svTransactions.setVisibility(View.VISIBLE);
            transaction.isExpanded = true;
            this.setBackgroundColor(Color.parseColor("#ff5895d8"));

            if (Events!=null) Events.onExpandedChanged(true);
        }
    }

    /**
     * Clears the flag and background without notifying Events.
     */
    public void closeExpander() {
        transaction.isExpanded = false;
        svTransactions.setVisibility(View.GONE);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


    }

    /**
     * One-way: false does nothing, so a greyed row is never restored. It hides the button as
     * INVISIBLE, keeping its space, and greys every text field.
     */
    public void setReversaled(boolean reversaled) {
        if (reversaled) {
            btnYes.setVisibility(INVISIBLE);
            tvReversalLabel.setText("Отменено");
            tvReversalLabel.setVisibility(View.VISIBLE);
            pbReversal.setVisibility(GONE);
            tvSum.setTextColor(Color.LTGRAY);
            tvCurrencyLabel.setTextColor(Color.LTGRAY);
            tvKops.setTextColor(Color.LTGRAY);
            tvKopsLabel.setTextColor(Color.LTGRAY);
            tvDate.setTextColor(Color.LTGRAY);
            tvPan.setTextColor(Color.LTGRAY);
            txtOrderNuumb.setTextColor(Color.LTGRAY);
            lblReversaled.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One-way like setReversaled: true does not re-show the button.
     */
    public void setReversable(boolean reversable) {
        if (!reversable) {
            btnYes.setVisibility(INVISIBLE);
        }
    }
}
