/*
 * Wraps an already inflated text-editing panel. bind finds its views by id under the given root
 * without inflating anything, so the layout belongs to whoever inflated it. TextBinding uses it
 * for the panel included in its own layout. Its ids resolve through the R class imported here,
 * which is not the one the other bindings use.
 */
package databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.misaza.lib.alphaeditor.R;

/** View binding of res/layout/content_text.xml (included in text.xml as "content"), written by hand. */
public final class ContentTextBinding {
    /**
     * Not inflated here; this is the view passed to bind.
     */
    private final View root;
    /**
     * The typed fields (EditText, SeekBar, ImageView, TabLayout, ViewPager2) cast their views, so
     * a different class in the layout throws ClassCastException while binding.
     */
    public final EditText etText;
    public final View floatBtnFontColor;
    public final View floatBtnStrokeColor;
    public final View floatBtnTextAlignLeft;
    public final View floatBtnTextAlignRight;
    public final View floatBtnTextAlignCenter;
    public final View buttonHideKeyboard;
    public final SeekBar sbStrokeWidth;
    public final ImageView ivPreview;
    public final ImageView ivBackground;
    public final TabLayout tlFonts;
    public final ViewPager2 vpFonts;

    private ContentTextBinding(View root) {
        this.root = root;
        etText = root.findViewById(R.id.et_text);
        floatBtnFontColor = root.findViewById(R.id.floatBtn_fontColor);
        floatBtnStrokeColor = root.findViewById(R.id.floatBtn_strokeColor);
        floatBtnTextAlignLeft = root.findViewById(R.id.floatBtn_textAlign_left);
        floatBtnTextAlignRight = root.findViewById(R.id.floatBtn_textAlign_right);
        floatBtnTextAlignCenter = root.findViewById(R.id.floatBtn_textAlign_center);
        buttonHideKeyboard = root.findViewById(R.id.buttonHideKeyboard);
        sbStrokeWidth = root.findViewById(R.id.sb_stroke_width);
        ivPreview = root.findViewById(R.id.iv_preview);
        ivBackground = root.findViewById(R.id.iv_background);
        tlFonts = root.findViewById(R.id.tl_fonts);
        vpFonts = root.findViewById(R.id.vp_fonts);
    }

    public View getRoot() {
        return root;
    }

    /**
     * root must not be null, because the constructor calls findViewById on it at once.
     */
    public static ContentTextBinding bind(View root) {
        return new ContentTextBinding(root);
    }
}
