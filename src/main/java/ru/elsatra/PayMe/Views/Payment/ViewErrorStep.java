/*
 * Shows a failed-payment screen. The constructor inflates the layout, wires the buttons and keeps
 * the retry and new-payment buttons disabled for three seconds. setError then fills in the
 * message, the merchant line and the purchase amount. Button clicks go to the Events listener,
 * which a caller assigns after construction; while it is null, clicks do nothing. setFatal
 * switches the screen to a relogin-only state.
 */
package ru.elsatra.PayMe.Views.Payment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PayMe.Engine.Helpers.BluetoothHelper;
import ru.elsatra.PayMe.Engine.Helpers.DialogHelper;
import ru.elsatra.PayMe.Engine.Helpers.NetworkHelper;
import ru.elsatra.PayMe.R;

public class ViewErrorStep extends FrameLayout
{
    /**
     * Callbacks raised by the buttons; each click is dropped when no listener is assigned.
     */
    public interface ErrorEvents
    {
        void RetryRequested();
        void CancelRequested();
        void ReloginRequired();
    }

    public ErrorEvents Events;

    public boolean isFatal() {
        return fatal;
    }

    /**
     * Passing true hides retry and cancel and shows relogin; passing false only stores the flag
     * and leaves button visibility as it was.
     */
    public void setFatal(boolean fatal) {
        this.fatal = fatal;

        if (fatal)
        {
            btnRetry.setVisibility(INVISIBLE);
            btnCancel.setVisibility(INVISIBLE);
            btnRelogin.setVisibility(VISIBLE);
        }
    }

    private boolean fatal;

    TextView tvError, lblDestination, lblDescription, lblAmount;
    Button btnRetry, btnCancel, btnRelogin, btnNewPayment;

    /**
     * Disables the button at once and re-enables it after TIME milliseconds, posted through the
     * button's message queue, so taps in the first moments after construction are ignored.
     */
    private void setEnable(final Button button, int TIME)
    {
        button.setEnabled(false);
        button.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                button.setEnabled(true);
            }
        }, TIME);
    }

    public ViewErrorStep(Context context)
    {
        super(context);
        inflate(context, R.layout.layout_error_layout, this);

        tvError = findViewById(R.id.lblError);
        lblDestination = findViewById(R.id.lblDestination);
        lblDescription = findViewById(R.id.lblDescription);
        lblAmount = findViewById(R.id.lblAmount);

        btnRetry = findViewById(R.id.btnRetry);
        // btnCancel and btnNewPayment are looked up by the same id, so they refer to one button;
        // the cancel listener below and the three-second disable on btnNewPayment both apply to
        // that one view.
        btnCancel = findViewById(R.id.btnNewPayment);
        btnRelogin = findViewById(R.id.btnRelogin);
        btnNewPayment = findViewById(R.id.btnNewPayment);

        setEnable(btnNewPayment,3000);
        setEnable(btnRetry, 3000);

        btnRetry.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry is forwarded only when both the Bluetooth and internet checks pass; when
                // either fails, the internet message is shown if internet is down, otherwise the
                // Bluetooth message.
                if (!BluetoothHelper.getBluetooth(BluetoothAdapter.getDefaultAdapter()) || !NetworkHelper.getInternetAccess(getContext()))
                {
                    if (!NetworkHelper.getInternetAccess(getContext())) {
                        DialogHelper.ShowMessageDialog(getContext(), "Ошибка интернет подключения.");
                    }
                    else
                    {
                        DialogHelper.ShowMessageDialog(getContext(), "Ошибка bluetooth-соединения. Проверьте настройки Bluetooth.");
                    }
                }
                else
                {
                    if (Events!=null)
                    {
                        Events.RetryRequested();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Events!=null)
                {
                    Events.CancelRequested();
                }
            }
        });

        btnRelogin.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Events!=null)
                {
                    Events.ReloginRequired();
                }
            }
        });
    }

    /**
     * Reads the current user from PMEngine, so CurrentUser and its currency must be set before
     * this call.
     */
    public void setError(Context context, PMStartPurchaseModel pmStartPurchaseModel, String message)
    {
        tvError.setText(message);

        lblDestination.setText("г. "+PMEngine.CurrentUser.city + ", "+PMEngine.CurrentUser.client_name);

        // A null or empty description leaves the label with its layout text; longer ones are cut,
        // e.g. a 45-character description shows its first 30 characters followed by " ...".
        if (pmStartPurchaseModel.describe!=null && !pmStartPurchaseModel.describe.equals(""))
        {
            lblDescription.setText(pmStartPurchaseModel.describe.length()>30?pmStartPurchaseModel.describe.substring(0,30)+" ..." : pmStartPurchaseModel.describe);
        }

        lblAmount.setText(pmStartPurchaseModel.amount +" "+ PMEngine.CurrentUser.currency.symbol);
        lblAmount.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf"));


    }
}
