/*
 * Runs a repeating wave over a list of views while a connection is being made. Each view fades
 * from 0.2 to 1.0 alpha with a staggered start, then fades back to 0.2. When the last view's
 * fade-out ends, the wave starts again unless isConnected has been set. stopConnectingAnimation
 * sets that flag and fades every view, plus the reader and phone images, to fully transparent.
 */
package ru.elsatra.PayMe.Engine.Animations;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.HashMap;
import java.util.List;

public class AnimationConnect {
    private boolean isConnected = false;
    Activity context;
    HashMap<View, AlphaAnimation> rectsWithAnimations = new HashMap<View, AlphaAnimation>();
    private List<View> rectangles;
    private View imgPhone;
    private View imgReader;


    public AnimationConnect(Context context, List<View> rectangles, View rd, View phone){
        this.rectangles = rectangles;
        imgPhone  = phone;
        imgReader = rd;
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        this.context = (Activity)context;
    }

    public void startConnectingAnimation(){
        isConnected = false;
        int animationTime = 500;
        int intervalTime  = 250;

        final List<View> rects = rectangles;
        for (int i = 0; i < rects.size(); i++){
            final AlphaAnimation animationWave = new AlphaAnimation(0.2f, 1.0f);
            animationWave.setDuration(animationTime);
            // The offsets stagger the wave: with 500 ms fades and 250 ms steps, view 2 starts
            // fading in at 500 ms and reaches full alpha at 1000 ms.
            animationWave.setStartOffset(i * intervalTime);
            animationWave.setFillAfter(true);

            final int index = i;
            animationWave.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    final AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.2f);
                    alphaAnim.setDuration(animationTime);
                    alphaAnim.setFillAfter(true);

                    View rect = rects.get(index);
                    // Only the last view's fade-out decides whether to loop, so a new wave starts
                    // only after the whole wave has run.
                    if(index == rects.size()-1){
                        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The flag is checked only here, so stopConnectingAnimation has to
                                // run before the last fade-out ends to prevent the restart.
                                if(!isConnected){
                                    startConnectingAnimation();
                                }
                            }
                        });
                    }
                    rect.startAnimation(alphaAnim);
                }
            });

            View rect = rects.get(i);
            rect.startAnimation(animationWave);
        }
    }

    public void stopConnectingAnimation(){
        isConnected = true;
        // One animation object is shared by all the views, so they fade out together over 200 ms
        // and stay transparent.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);

        for (int i = 0; i < rectangles.size(); i++){
            final View rect = rectangles.get(i);
            rect.startAnimation(animation);
        }

        imgReader.startAnimation(animation);
        imgPhone.startAnimation(animation);
    }
}
