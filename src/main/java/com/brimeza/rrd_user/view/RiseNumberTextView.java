/*
 * A TextView that counts up to a number. withNumber stores the target and picks float or int
 * display, setDuration and setOnEndListener configure the run, and start animates from 0 to the
 * target, rewriting the text on every frame. withNumber must come before start; otherwise the
 * target stays 0.
 */
package com.brimeza.rrd_user.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * 数字从 0 滚动到目标值的 TextView；float 显示两位小数，int 显示整数
 */
public class RiseNumberTextView extends TextView implements IRiseNumber {

    private float number;
    private boolean isFloat;
    /**
     * Default run length in milliseconds, used unless setDuration changes it before start.
     */
    private long duration = 1000;
    private EndListener mEndListener;

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void withNumber(int number) {
        this.number = number;
        isFloat = false;
    }

    @Override
    public void withNumber(float number) {
        this.number = number;
        isFloat = true;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setOnEndListener(EndListener callback) {
        mEndListener = callback;
    }

    @Override
    public void start() {
        // "##0.00" always shows two decimals and at least one integer digit, e.g. 3.456 shows
        // "3.46" and 0.5 shows "0.50".
        final DecimalFormat format = new DecimalFormat("##0.00");
        ValueAnimator animator = ValueAnimator.ofFloat(0, number);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // In int mode the frame value is truncated, so 99.7 on the way to 100 shows "99".
                setText(isFloat ? format.format(value) : String.valueOf((int) value));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The final text is written from number itself rather than from the last frame,
                // and only then is the listener called.
                setText(isFloat ? format.format(number) : String.valueOf((int) number));
                if (mEndListener != null) {
                    mEndListener.onEndFinish();
                }
            }
        });
        animator.start();
    }

    public interface EndListener {
        void onEndFinish();
    }
}
