/*
 * Inflates the result screen and keeps its share targets and preview image. Both inflate overloads
 * end in the three-argument one. It inflates without attaching and then adds the root to parent if
 * asked, so the root returned is always the layout's own.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.misaza.cupace.R;

/** View binding of layout success, written by hand. */
public final class SuccessBinding {
    private final View rootView;
    /**
     * The share targets are plain Views, so any widget class works for them in the layout. Only
     * imagePreview must be an ImageView.
     */
    public final View shareOther;
    public final View shareInstagram;
    public final View shareWhatsapp;
    public final View shareFacebook;
    public final View shareTwitter;
    public final View shareSignal;
    public final View shareTelegram;
    public final ImageView imagePreview;

    private SuccessBinding(View rootView) {
        this.rootView = rootView;
        shareOther = rootView.findViewById(R.id.share_other);
        shareInstagram = rootView.findViewById(R.id.share_instagram);
        shareWhatsapp = rootView.findViewById(R.id.share_whatsapp);
        shareFacebook = rootView.findViewById(R.id.share_facebook);
        shareTwitter = rootView.findViewById(R.id.share_twitter);
        shareSignal = rootView.findViewById(R.id.share_signal);
        shareTelegram = rootView.findViewById(R.id.share_telegram);
        imagePreview = rootView.findViewById(R.id.image_preview);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's layout_ attributes are not applied.
     */
    public static SuccessBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SuccessBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.success, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) parent.addView(root);
        return new SuccessBinding(root);
    }
}
