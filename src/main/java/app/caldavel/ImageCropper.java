/*
 * Configures and launches a freehand image cropping activity and reports its outcome. Builder
 * fills a CropOptions, and setResultCallback registers an activity-result launcher. start stores
 * the source Uri and launches ImageCaldaVelActivity with the options under the "options" extra.
 * The returned Intent is turned into a file path and a Status for the callback. setResultCallback
 * must come before start, because start uses the launcher it creates.
 */
package app.caldavel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.misaza.lib.cropperfreehand.ImageCaldaVelActivity;

import java.io.File;

public class ImageCropper {
    public static Builder newBuilder(AppCompatActivity activity) {
        return new Builder(activity);
    }

    // Builder class to configure and start the cropper
    public static class Builder {
        private final AppCompatActivity activity;
        private final CropOptions options;

        /**
         * Null until setResultCallback; start calls launch on it.
         */
        private androidx.activity.result.ActivityResultLauncher<Intent> launcher;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
            options = new CropOptions(activity);
        }

        private Intent createIntent(Context context) {
            Intent intent = new Intent();
            intent.setClass(context, ImageCaldaVelActivity.class);
            intent.putExtra("options", options);
            return intent;
        }

        /**
         * RESULT_OK with a non-empty "filePath" extra gives SUCCESS with that path, and RESULT_OK
         * without data or a path gives FAILED. Any other code, RESULT_CANCELED included, gives
         * CANCELED with a null path.
         */
        private static void deliverResult(ResultCallback callback, androidx.activity.result.ActivityResult result) {
            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = result.getData();
                if (intent != null) {
                    String outputPath = intent.getStringExtra("filePath");
                    if (outputPath != null && !outputPath.isEmpty()) {
                        callback.onResult(outputPath, Status.SUCCESS);
                    } else {
                        callback.onResult(null, Status.FAILED);
                    }
                } else {
                    callback.onResult(null, Status.FAILED);
                }
            } else {
                callback.onResult(null, Status.CANCELED);
            }
        }

        public void start(Uri uri) {
            options.sourceUri = uri;
            launcher.launch(createIntent(activity));
        }

        public Builder setLabels(String title, String subtitle, String appBarPosition) {
            options.title = title;
            options.subtitle = subtitle;
            // Only the exact strings "TOP" and "BOTTOM" are accepted; null or any other value
            // keeps the current position, "BOTTOM" by default. Title and subtitle are set even
            // when null.
            if (appBarPosition != null && (appBarPosition.equals("TOP") || appBarPosition.equals("BOTTOM")))
                options.barPosition = appBarPosition;
            return this;
        }

        public Builder setOutputFile(File outputFile) {
            // Null keeps the default folder set by CropOptions.
            if (outputFile != null) options.outputFile = outputFile;
            return this;
        }

        public Builder setOutputFileName(String outputFilename) {
            // Null or empty keeps the default name read from resources.
            if (outputFilename != null && !outputFilename.isEmpty()) options.outputFileName = outputFilename;
            return this;
        }

        public Builder setAdUnitIds(String bannerAdUnitId, String interstitialAdUnitId) {
            options.bannerAdUnitId = bannerAdUnitId;
            options.interstitialAdUnitId = interstitialAdUnitId;
            return this;
        }

        public Builder setResultCallback(ResultCallback resultCallback) {
            // AndroidX requires registerForActivityResult to be called before the activity is
            // started, so this builder call belongs in onCreate or earlier; a later call throws
            // IllegalStateException.
            launcher = activity.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    result -> deliverResult(resultCallback, result));
            return this;
        }
    }

    public interface ResultCallback {
        void onResult(String filePath, Status status);
    }

    public enum Status {
        SUCCESS,
        FAILED,
        CANCELED
    }
}
