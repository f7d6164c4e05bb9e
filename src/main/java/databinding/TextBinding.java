/*
 * Inflates the text editor screen and binds its toolbar, its add button and the included content
 * panel. The layout's root must be a LinearLayout. The panel under id content is handed to
 * ContentTextBinding, whose fields are ready once this constructor returns.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.misaza.lib.alphaeditor.R;

/** View binding of res/layout/text.xml, written by hand. */
public final class TextBinding {
    private final LinearLayout root;
    public final Toolbar toolbar;
    public final View buttonAdd;
    public final ContentTextBinding content;

    private TextBinding(LinearLayout root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        buttonAdd = root.findViewById(R.id.buttonAdd);
        // An include tag's id replaces the id of its layout's root, so the included panel is found
        // as content. If that id is missing, bind gets null and its findViewById call throws
        // NullPointerException.
        content = ContentTextBinding.bind(root.findViewById(R.id.content));
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static TextBinding inflate(LayoutInflater inflater) {
        // Throws ClassCastException if the layout's root is not a LinearLayout.
        return new TextBinding((LinearLayout) inflater.inflate(R.layout.text, null, false));
    }
}
