/*
 * Shows the card-reader step of a payment. The constructor fills the amount, currency, description
 * and merchant line from the purchase model and PMEngine.CurrentUser, and builds two animations
 * over views of the inflated layout. Callers then drive it in order: startConnectingAnimation
 * while the device connects, then startSwipingAnimation once a card is awaited. The second call
 * stops the connecting animation before starting the card one. Each call also updates the status
 * text.
 */
package ru.elsatra.PayMe.Views.Payment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PayMe.Engine.Animations.AnimationCard;
import ru.elsatra.PayMe.Engine.Animations.AnimationConnect;
import ru.elsatra.PayMe.R;

public class ViewReaderStep extends FrameLayout
{
    private AnimationConnect connectionAnimation;
    private ImageView imgReader, imgCardBack, imgCardFront, imgBigReader;
    private TextView txtStatus;
    private TextView tvAmount, tvAmountCurrency, tvPaymentDescribe, tvUsername;
    private AnimationCard cardAnimation;

    public ViewReaderStep(Context context, PMStartPurchaseModel pmStartPurchaseModel)
    {
        super(context);

        View view = inflate(context,R.layout.reader_control_layout,this);

        tvPaymentDescribe = view.findViewById(R.id.tvPaymentDescribe);
        tvAmount = view.findViewById(R.id.tvAmount);
        tvAmountCurrency = view.findViewById(R.id.tvAmountCurrency);

        // A failure reading the user's currency is printed and swallowed, leaving the currency
        // label with its layout text so the step still appears.
        try
        {
            tvAmountCurrency.setText(PMEngine.CurrentUser.currency.symbol);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        tvAmountCurrency.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf"));

        tvUsername = view.findViewById(R.id.tvUsername);

        // Descriptions over 30 characters show their first 30 plus " ..."; a null or empty one
        // keeps the layout text.
        if (pmStartPurchaseModel.describe != null && !pmStartPurchaseModel.describe.isEmpty())
        {
            tvPaymentDescribe.setText(pmStartPurchaseModel.describe.length()>30?pmStartPurchaseModel.describe.substring(0, 30)+" ..." : pmStartPurchaseModel.describe);
        }

        tvAmount.setText(String.valueOf(pmStartPurchaseModel.amount));

        // The username label may be absent from the inflated layout, so it is filled only when
        // found.
        if (tvUsername != null)
            tvUsername.setText(PMEngine.CurrentUser.client_name + ", г."+PMEngine.CurrentUser.city);

        List<View> viewsToAnimate = new ArrayList<>();
        viewsToAnimate.add(findViewById(R.id.rct1));
        viewsToAnimate.add(findViewById(R.id.rct2));
        viewsToAnimate.add(findViewById(R.id.rct3));

        connectionAnimation = new AnimationConnect(context, viewsToAnimate, findViewById(R.id.imgPhone), findViewById(R.id.imgReader));

        // The layout variant is detected by a marker view: when tvNormalLayout is missing, the
        // normal layout is assumed and AnimationCard is told so.
        boolean isUsingNormalLayout = findViewById(R.id.tvNormalLayout) == null;

        cardAnimation = new AnimationCard(context, findViewById(R.id.imgCardBack), findViewById(R.id.imgCardFront), findViewById(R.id.imgBigReader), isUsingNormalLayout);

        txtStatus = findViewById(R.id.txtStatus);

        imgReader = findViewById(R.id.imgReader);
        imgBigReader = findViewById(R.id.imgBigReader);
        imgCardBack = findViewById(R.id.imgCardBack);
        imgCardFront = findViewById(R.id.imgCardFront);
    }

    public void startConnectingAnimation()
    {
        connectionAnimation.startConnectingAnimation();
        txtStatus.setText("подключение устройства");
    }

    public void startSwipingAnimation()
    {
        connectionAnimation.stopConnectingAnimation();
        cardAnimation.startAnimation();
        txtStatus.setText("вставьте карту чипом или проведите магнитной полосой");
    }
}
