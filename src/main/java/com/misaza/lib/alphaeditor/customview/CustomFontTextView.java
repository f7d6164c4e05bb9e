package com.misaza.lib.alphaeditor.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView that shows its text in a font from the app's assets. */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** assetPath is relative to the assets root, e.g. "fonts/pack/file.ttf". */
    public void setFont(String assetPath) {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), assetPath));
    }
}
