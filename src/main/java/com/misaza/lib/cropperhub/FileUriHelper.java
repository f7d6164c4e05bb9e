/*
 * Turns a File into a content Uri through FileProvider with the caller's authority. If that throws
 * for any reason, it falls back to a plain file Uri. Each failure is logged to both the crash
 * handler and logcat before the next step runs.
 */
package com.misaza.lib.cropperhub;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import app.helpers.CrashHandler;

public class FileUriHelper {

    public static Uri getUri(Context context, String authority, File file) {
        Uri fileUri;
        try {
            fileUri = FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            CrashHandler.Companion.logError("failed to get uri from FileProvider class", e);
            Log.w(
                    FileUriHelper.class.getSimpleName(),
                    "Returning Uri.fromFile to avoid Huawei 'external-files-path' bug",
                    e
            );
            try {
                fileUri = Uri.fromFile(file);
            } catch (Exception e2) {
                CrashHandler.Companion.logError("failed to get uri from URI class", e2);
                Log.w(
                        FileUriHelper.class.getSimpleName(),
                        "failed to get uri from URI class",
                        e2
                );
                // When both attempts throw, the method returns null, so callers have to handle a
                // null Uri.
                fileUri = null;
            }
        }
        return fileUri;
    }
}
