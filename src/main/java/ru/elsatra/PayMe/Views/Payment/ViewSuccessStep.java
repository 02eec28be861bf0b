/*
 * Shows a payment-success screen with the merchant line, a shortened purchase description and the
 * amount with the user's currency symbol. Its single button starts ActivityMain and stays disabled
 * for the first three seconds after the view is built.
 */
package ru.elsatra.PayMe.Views.Payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.R;

public class ViewSuccessStep extends FrameLayout
{
    Button btnContinue;

    TextView lblDestination, lblDescription, lblAmount;

    public ViewSuccessStep(Context context, PMStartPurchaseModel pmStartPurchaseModel)
    {
        super(context);

        inflate(context,R.layout.layout_success_layout,this);

        btnContinue = findViewById(R.id.btnNewPayment);

        lblDestination = findViewById(R.id.lblDestination);
        lblDescription = findViewById(R.id.lblDescription);

        lblAmount = findViewById(R.id.lblAmount);

        btnContinue.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getContext().startActivity(new Intent(getContext(), ActivityMain.class));
            }
        });

        lblDestination.setText("г. "+PMEngine.CurrentUser.city + ", "+PMEngine.CurrentUser.client_name);

        // A null or empty description leaves the label's layout text; one of 45 characters shows
        // its first 30 followed by " ...".
        if (pmStartPurchaseModel.describe!=null && !pmStartPurchaseModel.describe.equals("")){
            lblDescription.setText(pmStartPurchaseModel.describe.length()>30?pmStartPurchaseModel.describe.substring(0,30)+" ..." : pmStartPurchaseModel.describe);
        }

        lblAmount.setText(pmStartPurchaseModel.amount +" "+ PMEngine.CurrentUser.currency.symbol);
        lblAmount.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf"));

        // Disabling right after construction and re-enabling 3000 ms later through the button's
        // queue means taps in the first moments the screen exists are ignored.
        btnContinue.setEnabled(false);
        btnContinue.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                btnContinue.setEnabled(true);
            }
        }, 3000L);
    }
}
