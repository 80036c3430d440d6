/*
 * Declares the calls a number-animating text view takes: target value, duration, start and end
 * callback.
 */
package com.brimeza.rrd_user.view;

public interface IRiseNumber {
    public void withNumber(int number);

    public void withNumber(float number);

    public void start();

    public void setDuration(long duration);

    public void setOnEndListener(RiseNumberTextView.EndListener callback);
}
