package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.misaza.cupace.R;
import com.misaza.cupace.activity.WebActivity;

/** Device-side helpers: static ones take a context, the instance opens the app's social pages. */
public class DeviceInfo {

    private final Activity activity;

    public DeviceInfo(Activity activity) {
        this.activity = activity;
    }

    /** Opens url in WebActivity under the given action-bar title. */
    public static void openWebPage(Context context, String title, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /** Opens the app's Instagram page in the Instagram app, or in any viewer without it. */
    public void openInstagram() {
        Uri uri = Uri.parse(activity.getString(R.string.instagram_url));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage("com.instagram.android"));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
