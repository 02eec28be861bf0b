/*
 * Base click listener that passes a click to onDebouncedClick only if more than the given interval
 * has passed since the last click on the same view.
 */
package ru.elsatra.PayMe.Engine;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

//Слушатель дотступный только раз в миллисекунд
public abstract class DebouncedOnClickListener implements View.OnClickListener {
    private final long minimumInterval;
    /**
     * Weak keys let a view be garbage-collected without its entry having to be removed.
     */
    private Map<View, Long> lastClickMap;

    public DebouncedOnClickListener(long minimumIntervalMsec) {
        this.minimumInterval = minimumIntervalMsec;
        this.lastClickMap = new WeakHashMap<View, Long>();
    }

    @Override public void onClick(View clickedView) {
        Long previousClickTimestamp = lastClickMap.get(clickedView);
        long currentTimestamp = SystemClock.uptimeMillis();

        // The time is stored even for dropped clicks, so quick repeated taps keep moving the
        // window: with 1000 ms, taps at 0, 800 and 1600 ms pass only the first.
        lastClickMap.put(clickedView, currentTimestamp);
        if(previousClickTimestamp == null || (currentTimestamp - previousClickTimestamp > minimumInterval)) {
            onDebouncedClick(clickedView);
        }
    }

    public abstract void onDebouncedClick(View clickedView);
}
