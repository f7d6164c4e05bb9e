/*
 * Looks up the views of the editor screen's layout once and keeps them as fields, so callers reach
 * each view without searching again. inflate creates the layout with no parent and passes its root
 * to the private constructor, which resolves every id under that root. getRoot returns the view to
 * use as content.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misaza.cupace.R;
import com.xw.repo.BubbleSeekBar;

/** View binding of layout alpha_editor, written by hand. */
public final class AlphaEditorBinding {
    /**
     * The inflated root; every field below is a view found under it.
     */
    private final View rootView;
    /**
     * The four tool buttons are typed as ImageButton, so the layout must use that class or a
     * subclass for these ids. Otherwise the assignment throws ClassCastException.
     */
    public final ImageButton btnFace;
    public final ImageButton btnEmoji;
    public final ImageButton btnSticker;
    public final ImageButton btnFilter;
    /**
     * These are typed as plain View, so any widget class works for these ids.
     */
    public final View btnPhoto;
    public final View btnText;
    public final View btnGif;
    public final View btnDelete;
    public final View btnEdit;
    public final View btnCopy;
    public final View btnFlip;
    public final View btnSendBackward;
    public final View btnUndo;
    public final View btnSave;
    public final RecyclerView rvCuts;
    /**
     * The adjustment bars are cast to BubbleSeekBar, so the layout must declare that class for
     * these ids.
     */
    public final BubbleSeekBar seekBrightness;
    public final BubbleSeekBar seekContrast;
    public final BubbleSeekBar seekSaturation;
    public final BubbleSeekBar seekHue;
    public final View layoutGif;
    public final View layoutFaceOptions;
    public final View layoutEmojiOptions;
    public final View layoutStickerOptions;
    public final View layoutFilterOptions;
    public final View layoutSeekValue;
    public final TextView tvSeekValue;

    /**
     * findViewById returns null for an id the layout lacks, so a field can end up null with no
     * error raised here.
     */
    private AlphaEditorBinding(View rootView) {
        this.rootView = rootView;
        btnFace = rootView.findViewById(R.id.btn_face);
        btnEmoji = rootView.findViewById(R.id.btn_emoji);
        btnSticker = rootView.findViewById(R.id.btn_sticker);
        btnFilter = rootView.findViewById(R.id.btn_filter);
        btnPhoto = rootView.findViewById(R.id.btn_photo);
        btnText = rootView.findViewById(R.id.btn_text);
        btnGif = rootView.findViewById(R.id.btn_gif);
        btnDelete = rootView.findViewById(R.id.btn_delete);
        btnEdit = rootView.findViewById(R.id.btn_edit);
        btnCopy = rootView.findViewById(R.id.btn_copy);
        btnFlip = rootView.findViewById(R.id.btn_flip);
        btnSendBackward = rootView.findViewById(R.id.btn_send_backward);
        btnUndo = rootView.findViewById(R.id.btn_undo);
        btnSave = rootView.findViewById(R.id.btn_save);
        rvCuts = rootView.findViewById(R.id.rv_cuts);
        seekBrightness = rootView.findViewById(R.id.seek_brightness);
        seekContrast = rootView.findViewById(R.id.seek_contrast);
        seekSaturation = rootView.findViewById(R.id.seek_saturation);
        seekHue = rootView.findViewById(R.id.seek_hue);
        layoutGif = rootView.findViewById(R.id.layout_gif);
        layoutFaceOptions = rootView.findViewById(R.id.layout_face_options);
        layoutEmojiOptions = rootView.findViewById(R.id.layout_emoji_options);
        layoutStickerOptions = rootView.findViewById(R.id.layout_sticker_options);
        layoutFilterOptions = rootView.findViewById(R.id.layout_filter_options);
        layoutSeekValue = rootView.findViewById(R.id.layout_seek_value);
        tvSeekValue = rootView.findViewById(R.id.tv_seek_value);
    }

    public View getRoot() {
        return rootView;
    }

    public static AlphaEditorBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes such as width, height and margins are
        // not applied. The container it is later added to decides its size.
        return new AlphaEditorBinding(inflater.inflate(R.layout.alpha_editor, null, false));
    }
}
