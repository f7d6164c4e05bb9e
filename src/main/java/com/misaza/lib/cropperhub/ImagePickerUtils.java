package com.misaza.lib.cropperhub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Picks a picture from the camera or the gallery. The caller gets the answer in onActivityResult
 * under request code 200 and reads the picture with getPickImageResultUri.
 */
public class ImagePickerUtils {

    public static void pick(Activity activity) {
        File capture = captureFile(activity);
        capture.delete();
        Uri captureUri = FileUriHelper.getUri(activity, activity.getPackageName() + ".fileprovider", capture);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(camera, 0)) {
            activity.grantUriPermission(info.activityInfo.packageName, captureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, activity.getString(R.string.cropperhub_pick_title))
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, 200);
    }

    /**
     * The gallery's picture, or the camera's capture when the result carries none; null when
     * neither is there.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data != null && data.getData() != null) return data.getData();
        File capture = captureFile(context);
        return capture.isFile() ? Uri.fromFile(capture) : null;
    }

    private static File captureFile(Context context) {
        return new File(context.getCacheDir(), "pick_image_capture.jpg");
    }
}
