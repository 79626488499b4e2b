/*
 * Text editor that draws horizontal ruled lines under its text, like notepaper. Each constructor
 * creates the shared Rect and Paint before init styles the paint. onDraw uses them to draw the
 * lines before the text.
 */
package com.jl.secret_notes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class NoteEditText extends AppCompatEditText {

    private Rect mRect;
    private Paint mPaint;

    public NoteEditText(Context context) {
        super(context);

        mRect = new Rect();
        mPaint = new Paint();
        init();
    }

    public NoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        init();
    }

    public NoteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mRect = new Rect();
        mPaint = new Paint();
        init();
    }

    /**
     * Converts dp to pixels with the system display density; for example, 1 dp at density 2.0
     * gives a 2 px stroke.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public void init()
    {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#616161"));
        mPaint.setStrokeWidth(dpToPx(1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = this.getHeight();
        // Draws enough lines to fill the view, or one per text line if the text is longer; for
        // example, height 600 with line height 50 gives 12, but 15 text lines give 15.
        int count = h / this.getLineHeight();

        if(this.getLineCount() > count)
        {
            count = this.getLineCount();
        }

        Rect r = mRect;
        Paint paint = mPaint;

        // Starts at the first line's baseline and steps down by the line height, placing each rule
        // one pixel below the baseline.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < count; i++) {

            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();

        }

        // Called after the rules are drawn, so the text paints on top of them.
        super.onDraw(canvas);
    }
}
