/*
 * Collects finger strokes into one Path. A down event starts a new subpath, each move adds lines
 * through every batched historical point and the current one, and an up adds a last segment; each
 * handled event redraws the view. The empty flag stays true until a move or up arrives after
 * construction or clear. getPngImage renders that same path with the same paint onto a fresh
 * bitmap the size of the view.
 */
package ru.elsatra.PMCore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad: draws the strokes the finger makes. getPngImage gives them as a PNG on white.
 */
public class PMSignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint();
    private boolean empty = true;

    public PMSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels: on a screen of density 2.0 the stroke is 6 px wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event batches the samples taken since the previous one; without the
                // historical points a fast stroke would be drawn as a few coarse straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                empty = false;
                break;
            case MotionEvent.ACTION_UP:
                // A tap leaves a dot.
                path.lineTo(event.getX(), event.getY());
                empty = false;
                break;
            default:
                // Other actions, such as CANCEL, are not consumed and leave the path and the empty
                // flag as they were.
                return false;
        }
        invalidate();
        // Consuming DOWN is what makes Android deliver the following MOVE and UP events of the
        // gesture to this view.
        return true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void clear() {
        path.reset();
        empty = true;
        invalidate();
    }

    public byte[] getPngImage() {
        // The size comes from layout, so the view must have been measured; with a width or height
        // of zero Bitmap.createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, so without this fill the PNG would have no
        // background behind the strokes.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The pixels are not needed once they are compressed into the stream.
        bitmap.recycle();
        return stream.toByteArray();
    }
}
