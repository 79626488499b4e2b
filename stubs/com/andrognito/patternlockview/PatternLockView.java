/*
 * Stand-in for the pattern lock library com.andrognito.patternlockview, which no registry here
 * serves. Written from this app's calls only: a square grid of dotCount x dotCount dots that the
 * user joins by touch. A chosen dot grows to its selected size, and the path reaches it, over the
 * given animation durations.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /**
     * Only the height-biased ratio is defined, and only it is honoured in onMeasure; the library
     * also offers square and width-biased ratios.
     */
    public static class AspectRatio {
        /** A square as tall as the view may be and no wider; as wide as it where unbounded. */
        public static final int ASPECT_RATIO_HEIGHT_BIAS = 1;
    }

    public static class PatternViewMode {
        /** The pattern is drawn in the correct state colour. */
        public static final int CORRECT = 0;
        /** The pattern is drawn in the wrong state colour. */
        public static final int WRONG = 1;
    }

    /** One dot of the grid; its id is row * dotCount + column. */
    public static class Dot {
        private final int id;

        Dot(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean[] selected = new boolean[9];
    private long[] selectedAt = new long[9];
    private int dotCount = 3;
    private int dotNormalSize;
    private int dotSelectedSize;
    private int pathWidth;
    private boolean aspectRatioEnabled;
    private int aspectRatio = AspectRatio.ASPECT_RATIO_HEIGHT_BIAS;
    private int viewMode = PatternViewMode.CORRECT;
    private int dotAnimationDuration;
    private int pathEndAnimationDuration;
    private int normalStateColor = Color.DKGRAY;
    private int correctStateColor = Color.BLUE;
    private int wrongStateColor = Color.RED;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean inputEnabled = true;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    /**
     * The attribute set is passed only to the View constructor. The sizes start at 10, 24 and 3 dp
     * scaled by density until the setters run, whereas the library also reads dot count, sizes and
     * colours from the layout's custom attributes.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotNormalSize = (int) (10 * density);
        dotSelectedSize = (int) (24 * density);
        pathWidth = (int) (3 * density);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        selected = new boolean[dotCount * dotCount];
        selectedAt = new long[dotCount * dotCount];
        pattern.clear();
        requestLayout();
    }

    public void setDotNormalSize(int dotNormalSize) {
        this.dotNormalSize = dotNormalSize;
        invalidate();
    }

    public void setDotSelectedSize(int dotSelectedSize) {
        this.dotSelectedSize = dotSelectedSize;
        invalidate();
    }

    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
        invalidate();
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void setDotAnimationDuration(int dotAnimationDuration) {
        this.dotAnimationDuration = dotAnimationDuration;
    }

    public void setPathEndAnimationDuration(int pathEndAnimationDuration) {
        this.pathEndAnimationDuration = pathEndAnimationDuration;
    }

    public void setNormalStateColor(int normalStateColor) {
        this.normalStateColor = normalStateColor;
        invalidate();
    }

    public void setCorrectStateColor(int correctStateColor) {
        this.correctStateColor = correctStateColor;
        invalidate();
    }

    public void setWrongStateColor(int wrongStateColor) {
        this.wrongStateColor = wrongStateColor;
        invalidate();
    }

    /** In stealth mode neither the path nor the chosen dots are shown. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    /** While input is disabled, touches are ignored and the pattern shown stays. */
    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public void clearPattern() {
        pattern.clear();
        selected = new boolean[dotCount * dotCount];
        drawing = false;
        viewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioEnabled && aspectRatio == AspectRatio.ASPECT_RATIO_HEIGHT_BIAS) {
            int side = getMeasuredWidth();
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                side = Math.min(side, getMeasuredHeight());
            }
            setMeasuredDimension(side, side);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                selected = new boolean[dotCount * dotCount];
                viewMode = PatternViewMode.CORRECT;
                drawing = true;
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDotAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addDotAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    /** Adds the dot under (x, y), if any and not yet in the pattern. */
    private void addDotAt(float x, float y) {
        int column = (int) ((x - getPaddingLeft()) / cellWidth());
        int row = (int) ((y - getPaddingTop()) / cellHeight());
        if (x < getPaddingLeft() || y < getPaddingTop() || column >= dotCount || row >= dotCount) {
            return;
        }
        // Only the inner part of a cell counts, so a diagonal stroke does not catch its neighbours.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        if (Math.hypot(x - centerX(column), y - centerY(row)) > radius) {
            return;
        }
        int id = row * dotCount + column;
        if (selected[id]) {
            return;
        }
        selected[id] = true;
        selectedAt[id] = SystemClock.uptimeMillis();
        pattern.add(new Dot(id));
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        for (PatternLockViewListener listener : listeners) {
            listener.onProgress(new ArrayList<>(pattern));
        }
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /** How far an animation of the given duration has come, from 0 to 1. */
    private static float progress(long elapsed, int duration) {
        return duration <= 0 ? 1 : Math.min(1, elapsed / (float) duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        int stateColor = viewMode == PatternViewMode.WRONG ? wrongStateColor : correctStateColor;
        if (!inStealthMode && !pattern.isEmpty()) {
            path.reset();
            for (int i = 0; i < pattern.size(); i++) {
                int id = pattern.get(i).getId();
                float x = centerX(id % dotCount);
                float y = centerY(id / dotCount);
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (i < pattern.size() - 1) {
                    path.lineTo(x, y);
                } else {
                    // The newest segment grows from the previous dot to the new one.
                    int previous = pattern.get(i - 1).getId();
                    float fromX = centerX(previous % dotCount);
                    float fromY = centerY(previous / dotCount);
                    float reached = progress(now - selectedAt[id], pathEndAnimationDuration);
                    animating = reached < 1;
                    path.lineTo(fromX + (x - fromX) * reached, fromY + (y - fromY) * reached);
                }
            }
            if (drawing && !animating) {
                path.lineTo(touchX, touchY);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(pathWidth);
            paint.setColor(stateColor);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int id = 0; id < dotCount * dotCount; id++) {
            boolean shown = selected[id] && !inStealthMode;
            paint.setColor(shown ? stateColor : normalStateColor);
            float size = dotNormalSize;
            if (shown) {
                float grown = progress(now - selectedAt[id], dotAnimationDuration);
                animating |= grown < 1;
                size += (dotSelectedSize - dotNormalSize) * grown;
            }
            canvas.drawCircle(centerX(id % dotCount), centerY(id / dotCount), size / 2f, paint);
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
