/*
 * Runs one pick, cut and return flow. onCreate reads the options, builds the free-hand builder,
 * wires the buttons, and then loads the given or restored source or opens the picker. load decodes
 * and shows the picture, and can detour through a permission request that calls load again. Each
 * path ends in finishWith: square, circle and skip go through save, free hand through the
 * builder's callback, and the other cut screens through onActivityResult. The builder has to exist
 * before load runs, because a forced free hand starts from load.
 */
package com.misaza.lib.cropperhub;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.canhub.cropper.CropImageView;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.misaza.lib.bgeraser.EraserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.caldavel.CropOptions;
import app.caldavel.ImageCropper;
import app.facecut.AutoFaceCutActivity;
import app.helpers.AdHelper;
import app.helpers.Analytics;
import app.helpers.CrashHandler;
import app.helpers.Prefs;
import eraser.EraserOptions;

/**
 * The cropper hub: gets the picture (the given source, or the camera or gallery through
 * ImagePickerUtils), shows it in a crop frame with the cut types its options enable and returns
 * the cut as "RESULT_IMAGE_FILE" (File) with "RESULT_CROP_IMAGE_TYPE": 1 square, 2 circle, 3 free
 * hand, 4 background eraser, 5 automatic background eraser, 6 automatic face cut, 99 skip. The
 * free-hand cut starts through ImageCropper; the request code of each other cut screen is its type.
 * A cancel ends with RESULT_CANCELED, a failure with RESULT_OK and no data.
 */
public class CropperHubActivity extends AppCompatActivity {

    /**
     * Required: without it onCreate finishes at once, and every other member reads it without a
     * null check.
     */
    private ImageCropperHubOptions options;
    /**
     * Kept in the saved state, so a recreated screen reloads the same picture instead of picking
     * again.
     */
    private Uri source;
    /**
     * Set by load and saved as is by the Skip button.
     */
    private Bitmap bitmap;
    private CropImageView cropView;
    /**
     * Built once in onCreate and reused by every free-hand start.
     */
    private ImageCropper.Builder freeHand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = getIntent().getParcelableExtra("options");
        // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
        if (options == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_cropper_hub);
        cropView = findViewById(R.id.cropperHubImage);
        // A zero side becomes 1, so 0×0 gives a 1:1 frame and 1080×1920 gives 9:16.
        cropView.setAspectRatio(options.mCropperOutputWidth != 0 ? options.mCropperOutputWidth : 1,
                options.mCropperOutputHeight != 0 ? options.mCropperOutputHeight : 1);
        ((RadioGroup) findViewById(R.id.cropperHubShapeOptions)).setOnCheckedChangeListener((group, id) ->
                cropView.setCropShape(id == R.id.cropperHubCircle ? CropImageView.CropShape.OVAL : CropImageView.CropShape.RECTANGLE));
        freeHand = ImageCropper.newBuilder(this).setOutputFile(options.mCaldaVelDestPath)
                .setOutputFileName(options.mCaldaVelDestPrefixName).setLabels(null, null, options.mCaldaVelBannerPlacement)
                .setAdUnitIds(options.mCaldaVelBannerUnitId, options.mCaldaVelInterstitialUnitId)
                .setResultCallback((path, status) -> {
                    // A null path with a non-canceled status becomes finishWith(null, 3), a
                    // failure. A cancel closes the hub only when free hand is forced, and
                    // otherwise returns to it.
                    if (status != ImageCropper.Status.CANCELED) finishWith(path == null ? null : new File(path), 3);
                    else if (options.mForceCaldaVel) finish();
                });
        if (options.mTitle != null) setTitle(options.mTitle);
        // The banner exists only when a unit id is given, and it is sized adaptively to the
        // screen.
        if (options.mCropperHubBannerUnitId != null) {
            AdView adView = new AdView(this);
            adView.setAdUnitId(options.mCropperHubBannerUnitId);
            adView.setAdSize(AdHelper.Companion.getAdaptiveBannerSize(this));
            ((FrameLayout) findViewById(R.id.cropperHubAdContainer)).addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        show(R.id.cropperHubTypeOptions, !options.mHideCropTypeOptions);
        show(R.id.cropperHubFreeHand, options.mEnableCaldaVel);
        show(R.id.cropperHubBgEraser, options.mEnableBgEraser);
        show(R.id.cropperHubAutoBgEraser, options.mEnableAutoBgEraser);
        show(R.id.cropperHubAutoFaceCut, options.mEnableAutoFaceCrop);
        show(R.id.cropperHubShapeOptions, !options.mHideCropShapeOptions);
        show(R.id.cropperHubCrop, !options.mHideCropButton);
        show(R.id.cropperHubSkip, !options.mHideSkipCropButton);
        findViewById(R.id.cropperHubFreeHand).setOnClickListener(v -> startCut(3));
        findViewById(R.id.cropperHubBgEraser).setOnClickListener(v -> startCut(4));
        findViewById(R.id.cropperHubAutoBgEraser).setOnClickListener(v -> startCut(5));
        findViewById(R.id.cropperHubAutoFaceCut).setOnClickListener(v -> startCut(6));
        findViewById(R.id.cropperHubCrop).setOnClickListener(v -> cropShape());
        findViewById(R.id.cropperHubSkip).setOnClickListener(v -> save(bitmap, 99, "skip_"));

        // After recreation the saved source wins over the options. With neither and a saved state,
        // nothing is launched, because the picker's answer still arrives in onActivityResult.
        source = savedInstanceState != null ? savedInstanceState.getParcelable("source") : options.mSource;
        // firstTime is false after recreation, so a forced free hand is not started a second time.
        if (source != null) load(savedInstanceState == null);
        else if (savedInstanceState == null) ImagePickerUtils.pick(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the Uri is kept, and the bitmap is decoded again on restore.
        outState.putParcelable("source", source);
    }

    private void show(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the picture; an unreadable one asks for the storage permission first. */
    private void load(boolean firstTime) {
        bitmap = decode(source);
        // API 33 and later read images through READ_MEDIA_IMAGES, older levels through
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Permission is asked only when decoding failed and it is missing. If decoding still fails
        // once it is granted, the next branch reports a failure.
        if (bitmap == null && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 201);
            return;
        }
        if (bitmap == null) {
            Toast.makeText(this, R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
            finishWith(null, 0);
            return;
        }
        cropView.setImageBitmap(bitmap);
        if (options.mForceCaldaVel && firstTime) {
            startCut(3);
        } else if (!options.mCustomSharedPreferenceTutorialKey.isEmpty() && !options.mHideCropTypeOptions
                && !Prefs.getBoolean(this, options.mCustomSharedPreferenceTutorialKey, false)) {
            TapTargetView.showFor(this, TapTarget.forView(findViewById(R.id.cropperHubTypeOptions), getString(R.string.cropperhub_tutorial)));
            Prefs.putBoolean(this, options.mCustomSharedPreferenceTutorialKey, true);
        }
    }

    /** Decodes the picture at most 2048 pixels on its longer side; null when it can't be read. */
    private Bitmap decode(Uri uri) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        try {
            // The first pass reads only the size. It consumes the stream, so a second stream is
            // opened for the real decode.
            decodeOptions.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, decodeOptions);
            }
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = 1;
            while (Math.max(decodeOptions.outWidth, decodeOptions.outHeight) / decodeOptions.inSampleSize > 2048) decodeOptions.inSampleSize *= 2;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, decodeOptions);
            }
        } catch (Exception e) {
            CrashHandler.Companion.logError("failed to load the picture", e);
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 201 is the code load uses, so other permission answers are ignored.
        if (requestCode != 201) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            load(true);
        } else {
            // A denial is logged and ends with the default RESULT_CANCELED.
            Analytics.logEventWithParams(this, "cropperhub_goback", new Analytics.EventParams().putString("reason", "permission_denied"));
            finish();
        }
    }

    /** Starts the cut screen of the type with the extras it reads; the cut lands where the options say. */
    private void startCut(int type) {
        // Free hand does not use startActivityForResult, and its answer comes through the
        // builder's callback.
        if (type == 3) {
            freeHand.start(source);
            return;
        }
        CropOptions cropOptions = new CropOptions(this);
        EraserOptions eraserOptions = new EraserOptions();
        eraserOptions.cutImageUri = source;
        // Without an eraser folder or prefix, the CropOptions defaults are used.
        eraserOptions.saveDir = options.mBgEraserDestPath != null ? options.mBgEraserDestPath : cropOptions.outputFile;
        eraserOptions.filePrefix = options.mBgEraserDestPrefixName != null ? options.mBgEraserDestPrefixName : cropOptions.outputFileName;
        eraserOptions.bannerAdUnitId = options.mBgEraserBannerUnitId;
        eraserOptions.interstitialAdUnitId = options.mBgEraserInterstitialUnitId;
        // Only the automatic background eraser (5) fits the picture.
        eraserOptions.fitImage = type == 5;
        Intent intent;
        if (type == 6) {
            intent = new Intent(this, AutoFaceCutActivity.class).setData(source)
                    .putExtra("options", options.mAutoFaceCutOptions).putExtra("eraserOptions", eraserOptions);
        } else {
            intent = new Intent(this, EraserActivity.class).putExtra("options", eraserOptions);
        }
        // The request code is the type, so onActivityResult can return it as
        // RESULT_CROP_IMAGE_TYPE.
        startActivityForResult(intent, type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the picker's code in ImagePickerUtils.
        if (requestCode == 200) {
            // Leaving the picker ends the hub with RESULT_CANCELED.
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
            source = ImagePickerUtils.getPickImageResultUri(this, data);
            if (source != null) {
                load(true);
            } else {
                Toast.makeText(this, R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
                finishWith(null, 0);
            }
        } else if (requestCode <= 6 && resultCode == RESULT_OK) {
            // The cut screen gives its file as the "filePath" string, and a missing one becomes a
            // failure.
            String path = data == null ? null : data.getStringExtra("filePath");
            finishWith(path == null ? null : new File(path), requestCode);
        }
    }

    /** Square or circle crop of the framed area, scaled to the output size when one is set. */
    private void cropShape() {
        // The shape is read when Crop is pressed, not kept from the listener.
        boolean circle = ((RadioGroup) findViewById(R.id.cropperHubShapeOptions)).getCheckedRadioButtonId() == R.id.cropperHubCircle;
        Bitmap framed = cropView.getCroppedImage();
        // A zero side keeps the framed size: an 800×800 frame with output 0×0 stays 800×800, while
        // output 512×512 scales it to 512×512.
        int width = options.mCropperOutputWidth != 0 ? options.mCropperOutputWidth : framed.getWidth();
        int height = options.mCropperOutputHeight != 0 ? options.mCropperOutputHeight : framed.getHeight();
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (circle) {
            // The oval is drawn first, then SRC_IN keeps only the picture's pixels inside it, and
            // the ARGB_8888 corners stay transparent.
            canvas.drawOval(new RectF(0, 0, width, height), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        // A null source rect takes the whole framed bitmap and stretches it over the output.
        canvas.drawBitmap(framed, null, new Rect(0, 0, width, height), paint);
        save(cropped, circle ? 2 : 1, "crop_");
    }

    /** Saves where the free-hand cut saves when the options name its folder and prefix, else in the cache. */
    private void save(Bitmap image, int type, String cachePrefix) {
        // The default prefixes, "crop_" or "skip_", apply only in the cache.
        File folder = options.mCaldaVelDestPath != null ? options.mCaldaVelDestPath : getCacheDir();
        String prefix = options.mCaldaVelDestPrefixName != null ? options.mCaldaVelDestPrefixName : cachePrefix;
        // The name is the prefix, a 14-digit timestamp down to the second, and ".png".
        File file = new File(folder, prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".png");
        // The folder is made before the stream opens. A failure here shows up as the IOException
        // below.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the circle's transparency, and the quality value is ignored because PNG is
            // lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            finishWith(file, type);
        } catch (IOException e) {
            CrashHandler.Companion.logError("failed to save the crop", e);
            // A failed save still ends with RESULT_OK and no data, as every failure does.
            finishWith(null, type);
        }
    }

    /** RESULT_OK with the file and its type, or with no data (a failure) when there is no file. */
    private void finishWith(File file, int type) {
        // Null data is how the caller tells a failure apart from a cut.
        setResult(RESULT_OK, file == null ? null
                : new Intent().putExtra("RESULT_IMAGE_FILE", file).putExtra("RESULT_CROP_IMAGE_TYPE", type));
        finish();
    }
}
