/*
 * Shows a processing screen whose three rectangle views start the connecting animation as soon as
 * the view is built, with no phone or reader image; the animation object is local, so nothing
 * outside can stop it.
 */
package ru.elsatra.PayMe.Views.Payment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ru.elsatra.PayMe.Engine.Animations.AnimationConnect;
import ru.elsatra.PayMe.R;

public class ViewProcessingStep extends FrameLayout
{
    public ViewProcessingStep(Context context)
    {
        super(context);

        inflate(context,R.layout.processing_layout,this);

        List<View> viewsToAnimate = new ArrayList<>();
        viewsToAnimate.add(findViewById(R.id.rct1));
        viewsToAnimate.add(findViewById(R.id.rct2));
        viewsToAnimate.add(findViewById(R.id.rct3));

        AnimationConnect connectingAnimation = new AnimationConnect(context,viewsToAnimate, null, null);

        connectingAnimation.startConnectingAnimation();
    }
}
