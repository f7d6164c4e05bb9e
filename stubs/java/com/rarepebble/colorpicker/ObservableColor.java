// Stand-in for com.rarepebble:colorpicker (not served here): the picked colour, held as HSV and alpha.
package com.rarepebble.colorpicker;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a colour as HSV plus alpha; setHsv notifies every observer, while set(int) does not.
 */
public class ObservableColor {
    public interface Observer {
        void updateColor(ObservableColor observableColor);
    }

    private final float[] hsv = {0, 0, 0};
    private int alpha;
    private final List<Observer> observers = new ArrayList<>();

    ObservableColor(int color) {
        set(color);
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    void addObserver(Observer observer) {
        observers.add(observer);
    }

    void set(int color) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
    }

    void setHsv(float hue, float sat, float value) {
        hsv[0] = hue;
        hsv[1] = sat;
        hsv[2] = value;
        notifyObservers();
    }

    void notifyObservers() {
        for (Observer observer : observers) observer.updateColor(this);
    }
}
