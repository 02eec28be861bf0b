// Stand-in for the LoadToast library (net.steamcrafted:load-toast), which no registry serves here.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small toast over the activity's content: it shows its text with a progress, success or
 * error state, and hides.
 */
public class LoadToast {
    private final Activity activity;
    private final TextView view;
    private String text = "";
    private int progressColor = Color.GRAY;

    public LoadToast(Context context) {
        activity = (Activity) context;
        view = new TextView(context);
        view.setVisibility(View.GONE);
        view.setTextColor(Color.WHITE);
        view.setPadding(24, 12, 24, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
    }

    public LoadToast setText(String text) {
        this.text = text;
        return this;
    }

    public LoadToast setProgressColor(int color) {
        progressColor = color;
        return this;
    }

    public LoadToast setTranslationY(int pixels) {
        view.setTranslationY(pixels);
        return this;
    }

    public void show() {
        // In this stub, the progress state adds an ellipsis to the text and paints the progress
        // color as a flat background, unlike the library, which draws an animated spinner in that
        // color.
        update(text + " …", progressColor);
    }

    public void success() {
        update(text + " ✓", Color.rgb(0x2e, 0x7d, 0x32));
    }

    public void error() {
        update(text + " ✗", Color.rgb(0xc6, 0x28, 0x28));
    }

    public void hide() {
        activity.runOnUiThread(() -> view.setVisibility(View.GONE));
    }

    private void update(String shown, int background) {
        activity.runOnUiThread(() -> {
            view.setText(shown);
            view.setBackgroundColor(background);
            view.setVisibility(View.VISIBLE);
        });
    }
}
