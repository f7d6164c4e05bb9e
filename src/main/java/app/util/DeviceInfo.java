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
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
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
}
