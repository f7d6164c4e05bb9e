package app.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtils {

    /** Hides the soft keyboard from the focused view, or from the window when nothing has focus. */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** prefix, the time to the millisecond, then suffix: "Paste_20240102_030405_678". */
    public static String buildFileName(String prefix, String suffix) {
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + suffix;
    }

    /** Writes bmp, scaled so its longer side is size px, as dirPath/name.png and returns the file. */
    public static File saveBitmapToFile(Context ctx, String dirPath, Bitmap bmp, String name, int size) throws IOException {
        float ratio = (float) size / Math.max(bmp.getWidth(), bmp.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * ratio)),
                Math.max(1, (int) (bmp.getHeight() * ratio)), true);
        File file = new File(dirPath, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
