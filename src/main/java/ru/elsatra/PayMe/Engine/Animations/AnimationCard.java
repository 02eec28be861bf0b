/*
 * Plays a looping card-reading animation on three views. The reader fades in first. Then the back
 * card slides off to the right, and the front card slides half a screen left and then right to the
 * screen edge. After that the card sequence starts again. Each step is started from the end
 * listener of the step before, and the runned flag, cleared by stopAnimation, keeps the next step
 * from starting.
 */
package ru.elsatra.PayMe.Engine.Animations;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationCard {

    Context context;
    View cardFront, cardBack, reader;
    /**
     * Checked before each step starts; once it is false no new step begins, though an animation
     * already running still plays out.
     */
    boolean runned = true;
    boolean isLarge = false;

    public AnimationCard(Context context, View cardBack, View cardFront, View reader, boolean isLarge){
        this.context = context;
        this.cardBack = cardBack;
        this.cardFront = cardFront;
        this.reader = reader;
        this.isLarge = isLarge;
    }

    public void startAnimation() {
        // Resets the flag so a stopped animation can run again; the views hidden by stopAnimation
        // are not made visible here.
        runned = true;

        //appear reader animation
        AlphaAnimation appear = new AlphaAnimation(0.0f, 1.0f);
        appear.setDuration(400);
        // The reader fades in over 400 ms after a 200 ms delay and keeps full opacity afterwards
        // because of fillAfter.
        appear.setStartOffset(200);
        appear.setFillAfter(true);
        //run animation
        if(runned) {reader.startAnimation(appear);}

        // The card sequence begins only when the reader fade ends.
        appear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startCardAnimation();
            }
        });
    }

    /**
     * Each call runs one loop of the card sequence, and the last step's end listener calls this
     * method again.
     */
    private void startCardAnimation(){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final int width = size.x;
        final int height = size.y;

        // The measured width is read, so the card must already have been laid out. The back card
        // travels width + cardWidth + 100 pixels: on a 1080-pixel screen with a 600-pixel card
        // that is 1880, which puts it fully off screen.
        int cardWidth = cardBack.getMeasuredWidth();
        //back card animation
        TranslateAnimation back = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                 TranslateAnimation.ABSOLUTE, width+cardWidth+100,
                 TranslateAnimation.ABSOLUTE, 0,
                 TranslateAnimation.ABSOLUTE, 0);
        // Keeps the back card at its end position until the next loop restarts it from 0.
        back.setFillAfter(true);
        back.setDuration(1000);
        //run animation
        if(runned) {cardBack.startAnimation(back);}

        back.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //front card animation 1
                TranslateAnimation front1 = new TranslateAnimation(
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, -width/2,
                        TranslateAnimation.ABSOLUTE, 0,
                        TranslateAnimation.ABSOLUTE, 0);
                // front1 moves the front card from 0 to -width/2 over 500 ms, which is -540 on a
                // 1080-pixel screen.
                front1.setFillAfter(true);
                front1.setDuration(500);
                //run animation
                if(runned) {cardFront.startAnimation(front1);}

                front1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //front card animation 2
                        TranslateAnimation front2 = new TranslateAnimation(
                                TranslateAnimation.ABSOLUTE, -width/2,
                                TranslateAnimation.ABSOLUTE, width,
                                TranslateAnimation.ABSOLUTE, 0,
                                TranslateAnimation.ABSOLUTE, 0);
                        // front2 starts where front1 ended, waits 500 ms, then moves to +width, so
                        // on a 1080-pixel screen the card goes from -540 to 1080.
                        front2.setFillAfter(true);
                        front2.setDuration(500);
                        front2.setStartOffset(500);
                        //run animation
                        if(runned) {cardFront.startAnimation(front2);}

                        front2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The loop goes on only while runned is still true.
                                if(runned) {startCardAnimation();}
                            }
                        });
                    }
                });
            }
        });
    }

    public void stopAnimation() {
        // Hiding the views ends the visible animation at once, while clearing the flag stops the
        // chain at its next step.
        cardBack.setVisibility(View.INVISIBLE);
        cardFront.setVisibility(View.INVISIBLE);
        reader.setVisibility(View.INVISIBLE);
        runned = false;
    }
}
