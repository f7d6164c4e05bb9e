/*
 * Picks the storage permissions that the running Android version needs, then either confirms they
 * are held or asks for them. checkOrRequest asks for the whole set as soon as one is missing. The
 * activity then gets the results in onRequestPermissionsResult and can pass the grant array to
 * allGranted to learn whether every entry was granted.
 */
package app.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permissions that reading and saving pictures needs.
 */
public final class PermissionUtils {

    public static final class GrantResultChecker {

        private static String[] storagePermissions() {
            // From API 33 only image read access is asked for, on API 29 to 32 only read access,
            // and on API 28 and below write access as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        /**
         * True when the permissions are held; otherwise asks for them with requestCode, and the
         * answer comes to the activity's onRequestPermissionsResult.
         */
        public static boolean checkOrRequest(Activity activity, int requestCode) {
            String[] permissions = storagePermissions();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    return false;
                }
            }
            return true;
        }

        /**
         * An empty array yields true, since no entry fails the check.
         */
        public static boolean allGranted(int[] grantResults) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) return false;
            }
            return true;
        }
    }
}
