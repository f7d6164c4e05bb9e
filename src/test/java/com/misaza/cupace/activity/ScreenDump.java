/*
 * Builds a text dump of an activity's screen: a first line with the activity's class name, marked
 * when it is finishing, then a depth-first walk from the window's decor view. The walk adds one
 * indented line for each visible view that has a resolvable non-framework id or non-empty text.
 */
package com.misaza.cupace.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Prints what a screen shows: the activity, then each visible view with an id or a text. */
final class ScreenDump {

    static String of(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        walk(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void walk(View view, StringBuilder out) {
        // Returning before the child loop skips the whole subtree, so a VISIBLE child under a GONE
        // or INVISIBLE parent is never listed.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? null : idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A framework id such as android:content does not earn a line by itself, but it is still
        // printed when the same view also has text.
        if ((id != null && !id.startsWith("android:")) || (text != null && text.length() > 0)) {
            out.append("  ").append(view.getClass().getSimpleName());
            if (id != null) out.append(" #").append(id);
            if (text != null && text.length() > 0) out.append(" \"").append(text).append('"');
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
