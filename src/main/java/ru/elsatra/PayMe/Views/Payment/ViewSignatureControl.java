/*
 * Collects the customer's signature for a purchase through a signature view, a clear button and a
 * next button that hands the drawn signature to the Events listener. The header lines show the
 * merchant's city and name, plus a shortened description with the amount and currency, taken from
 * the model and PMEngine.CurrentUser.
 */
package ru.elsatra.PayMe.Views.Payment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMSignatureView;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PayMe.Engine.DebouncedOnClickListener;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.R;

public class ViewSignatureControl extends FrameLayout
{
    public interface SignEvents
    {
        void SignReceived(PMSignatureView signView);
        void SignCanceled();
    }

    public SignEvents Events;
    PMSignatureView signView;
    Button btnNext, btnClearSign;
    TextView tbxDestination, tbxDescription;

    public ViewSignatureControl(final Context context, PMStartPurchaseModel model)
    {
        super(context);
        inflate(context, R.layout.layout_sign, this);

        signView = findViewById(R.id.signView);
        btnNext = findViewById(R.id.btnNext);
        btnClearSign = findViewById(R.id.btnClearSign);
        tbxDestination = findViewById(R.id.tbxDestination);
        tbxDescription = findViewById(R.id.tbxDescription);

        // Next goes through DebouncedOnClickListener. An empty signature only shows a dialog;
        // otherwise the live signature view itself is passed to SignReceived, and nothing happens
        // without a listener.
        btnNext.setOnClickListener(new DebouncedOnClickListener(1000) {
            @Override
            public void onDebouncedClick(View v) {
                if (signView.isEmpty())
                {
                    DialogHelper.ShowMessageDialog(context, "Подпись не может быть пустой!");
                }
                else
                {
                    if (Events != null)
                    {
                        Events.SignReceived(signView);
                    }
                }
            }
        });

        tbxDestination.setText("г. "+PMEngine.CurrentUser.city+", "+PMEngine.CurrentUser.client_name);
        // The description is cut to 30 characters plus " ..."; the amount and currency symbol are
        // joined with no space, e.g. "Coffee", 150 and "$" give "Coffee 150$".
        tbxDescription.setText((model.describe.length()>30?model.describe.substring(0,30)+" ..." : model.describe) + " " + model.amount + "" + PMEngine.CurrentUser.currency.symbol);

        tbxDescription.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf"));

        btnClearSign.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signView.clear();
            }
        });
    }

    /**
     * Lets the owner wipe the signature from outside, with the same effect as the clear button.
     */
    public void Clear()
    {
        signView.clear();
    }
}
