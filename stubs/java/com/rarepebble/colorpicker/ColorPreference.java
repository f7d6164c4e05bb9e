// Stand-in for com.rarepebble.colorpicker.ColorPreference (not served here): a DialogPreference whose dialog picks a colour with red, green and blue sliders and persists it as an int.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Its dialog offers red, green and blue sliders in place of the library's picker view, so a saved
 * colour is always opaque; requestCode is ignored, and OK persists the colour only if the change
 * listener accepts it.
 */
public class ColorPreference extends DialogPreference {
    private int defaultColor = Color.WHITE;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Color.parseColor(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (defaultValue != null) defaultColor = (Integer) defaultValue;
    }

    public void showDialog(PreferenceFragmentCompat fragment, int requestCode) {
        Context context = fragment.requireContext();
        int color = getPersistedInt(defaultColor);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        View swatch = new View(context);
        swatch.setBackgroundColor(color);
        box.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        SeekBar[] bars = new SeekBar[3];
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                swatch.setBackgroundColor(Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress()));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        };
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress((color >> (16 - 8 * i)) & 0xFF);
            bars[i].setOnSeekBarChangeListener(onChange);
            box.addView(bars[i]);
        }
        new AlertDialog.Builder(context)
                .setTitle(getDialogTitle())
                .setView(box)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int picked = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
                    if (callChangeListener(picked)) persistInt(picked);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
