/*
 * Shows a fixed set of emoji in a grid built entirely in code, with no layout file. onCreateView
 * turns each code point into an Emojicon and sizes the grid's columns in density-independent
 * pixels. An adapter draws each emoji as centred text. On a tap, the listener reads the cell's
 * item back from the adapter and passes it to the activity through the EmojiconListener cast.
 */
package com.misaza.lib.emojicon;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import emoji.Emojicon;

/** A grid of emoji; a tap hands the emoji to the host activity, which implements EmojiconListener. */
public class EmojiconGridFragment extends Fragment {

    /**
     * The host activity implements this callback; the grid casts the activity to it again on every
     * tap.
     */
    public interface EmojiconListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * Code points in grid order, sixteen in all. Values above 0xFFFF become two UTF-16 chars in
     * the emoji string; the rest become one.
     */
    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F602, 0x1F60D, 0x1F60E, 0x1F622, 0x1F621, 0x1F631, 0x1F44D,
            0x1F44F, 0x1F64F, 0x2764, 0x1F525, 0x2B50, 0x1F389, 0x1F436, 0x1F431
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
        // fromCodePoint goes through Character.toChars, which throws IllegalArgumentException for
        // a value that is not a valid code point.
        for (int i = 0; i < CODE_POINTS.length; i++) emojicons[i] = Emojicon.fromCodePoint(CODE_POINTS[i]);
        GridView grid = new GridView(requireContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        // Converts 48 dp to pixels for this screen, so at a density of 2.0 this is 96 px. AUTO_FIT
        // then fits as many such columns as the width holds.
        grid.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
        // Resource id 0 is never inflated, because getView below builds its own TextView.
        // ArrayAdapter's default getView would need that resource.
        grid.setAdapter(new ArrayAdapter<Emojicon>(requireContext(), 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused as it is. Its gravity, size and text are all set
                // again, so no value from an old position stays on the new one.
                TextView tv = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                tv.setText(getItem(position).getEmoji());
                return tv;
            }
        });
        // The host must implement EmojiconListener, or the cast throws ClassCastException on the
        // first tap. requireActivity throws if the fragment is not attached.
        grid.setOnItemClickListener((parent, view, position, id) ->
                ((EmojiconListener) requireActivity()).onEmojiconClicked((Emojicon) parent.getItemAtPosition(position)));
        return grid;
    }
}
