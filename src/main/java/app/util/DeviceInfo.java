package app.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.misaza.cupace.R;
import com.misaza.cupace.activity.WebActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.helpers.CrashHandler;
import app.helpers.Prefs;

/**
 * Device-side helpers: the faces folder, the app's boolean settings and web pages; the instance
 * opens the app's social pages.
 */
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

    /**
     * Puts a copy of file among the public Downloads (MediaStore from Android Q, before it the
     * Downloads folder registered with the DownloadManager), where the Downloads app shows it.
     */
    public static void registerExport(Context context, File file, String fullName, String fileName,
                                      String mimeType, long sizeKb) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fullName);
            values.put(MediaStore.Downloads.TITLE, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("the downloads refused " + fullName);
            copy(file, context.getContentResolver().openOutputStream(uri));
        } else {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File copy = new File(downloads, fullName);
            if (!downloads.isDirectory() && !downloads.mkdirs()) throw new IOException("cannot create " + downloads);
            copy(file, new FileOutputStream(copy));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.addCompletedDownload(fileName, fullName + ", " + sizeKb + " KB", true, mimeType,
                    copy.getAbsolutePath(), copy.length(), true);
        }
    }

    private static void copy(File file, OutputStream target) throws IOException {
        if (target == null) throw new IOException("no stream to copy " + file + " to");
        try (InputStream in = new FileInputStream(file); OutputStream out = target) {
            FileZipper.copy(in, out);
        }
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

    /**
     * The one folder of saved cut faces: the cutters save into it, the home screen counts it, the
     * gallery and the editor's cuts panel list it, and a backup zips and restores it.
     */
    public static String getFaceFolderPath(Context context) {
        return new File(context.getExternalFilesDir(null), "faces").getAbsolutePath();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return Prefs.getBoolean(context, key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        Prefs.putBoolean(context, key, value);
    }

    /**
     * Moves the cut faces kept in the folder used before scoped storage (the app's name on shared
     * storage) into the faces folder, then records that the move ran.
     */
    public static void moveCutObjectDir(Context context) {
        File legacy = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        File faces = new File(getFaceFolderPath(context));
        File[] files = legacy.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files != null && files.length > 0 && (faces.isDirectory() || faces.mkdirs())) {
            for (File file : files) {
                File moved = new File(faces, file.getName());
                if (file.renameTo(moved)) continue;
                try {
                    copy(file, new FileOutputStream(moved));
                } catch (IOException e) {
                    CrashHandler.Companion.logError("failed to move a cut face", e);
                    continue;
                }
                file.delete();
            }
        }
        putBoolean(context, "MOVE_CUT_OBJECT_DIR_ANDROID_Q", true);
    }
}
