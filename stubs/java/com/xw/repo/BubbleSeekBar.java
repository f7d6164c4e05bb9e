// Stand-in for com.xw.repo.BubbleSeekBar (not served): a platform SeekBar over the bsb_min..bsb_max range.
package com.xw.repo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.misaza.cupace.R;

/**
 * Maps a float range onto SeekBar steps, ten per unit, relaying user drags and touch release to
 * one listener.
 */
public class BubbleSeekBar extends SeekBar {
    /** Steps per unit, so the float progress moves in tenths. */
    private static final int STEPS = 10;
    private final float min;
    private OnProgressChangedListener listener;

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        float max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        float progress = a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, min);
        a.recycle();
        setMax(Math.round((max - min) * STEPS));
        setProgress(progress);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                if (fromUser && listener != null) listener.onProgressChanged(BubbleSeekBar.this, Math.round(getProgressFloat()), getProgressFloat());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener == null) return;
                listener.getProgressOnActionUp(BubbleSeekBar.this, Math.round(getProgressFloat()), getProgressFloat());
                listener.getProgressOnFinally(BubbleSeekBar.this, Math.round(getProgressFloat()), getProgressFloat());
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public float getProgressFloat() {
        // With bsb_min 2 and step 35, this returns 5.5, which listeners get rounded to 6.
        return min + super.getProgress() / (float) STEPS;
    }

    public void setProgress(float progress) {
        super.setProgress(Math.round((progress - min) * STEPS));
    }
}
