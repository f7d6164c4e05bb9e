/*
 * Runs the face cut in two stages on one screen. onCreate loads the photo and starts face
 * detection, which fills AutoFaceCutView with boxes. The first onNext moves the chosen face into
 * FaceAdjustView, whose outline the seek bar resizes. The second onNext saves the face and its
 * mask as PNGs in the cache folder, then launches the eraser. Only an OK result from the eraser is
 * passed back. Load and save failures finish with RESULT_OK and no data.
 */
package app.facecut;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.misaza.cupace.R;
import com.misaza.lib.bgeraser.EraserActivity;
import com.misaza.lib.facedetection.AutoFaceCutView;
import com.misaza.lib.facedetection.FaceAdjustView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.helpers.AdHelper;
import app.helpers.CrashHandler;
import eraser.EraserOptions;
import model.DetectedFace;

/**
 * Automatic face cut: shows the photo (intent data) with a box on each face found; the user taps
 * one, widens or narrows its outline, and finishes the cut in the eraser. Extras: "options"
 * (AutoFaceCutOptions) and "eraserOptions" (EraserOptions with the save folder, file prefix and ad
 * units; the face and its mask are filled in here). The eraser's result is this screen's result.
 */
public class AutoFaceCutActivity extends AppCompatActivity {

    private AutoFaceCutView autoFaceCutView;
    private FaceAdjustView faceAdjustView;
    private SeekBar outlineSeekBar;
    private TextView messageText;
    /**
     * Registered as a field so the launcher exists before the activity starts; a cancelled eraser
     * leaves this screen open for another try.
     */
    private final ActivityResultLauncher<Intent> eraserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    setResult(RESULT_OK, result.getData());
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_face_cut);
        autoFaceCutView = findViewById(R.id.autoFaceCutView);
        faceAdjustView = findViewById(R.id.faceAdjustView);
        outlineSeekBar = findViewById(R.id.outlineSeekBar);
        messageText = findViewById(R.id.faceCutMessage);
        findViewById(R.id.faceCutNext).setOnClickListener(v -> onNext());

        // A missing options extra or banner unit just means no banner is shown.
        AutoFaceCutOptions options = getIntent().getParcelableExtra("options");
        if (options != null && options.bannerUnitId != null) {
            AdView adView = new AdView(this);
            adView.setAdUnitId(options.bannerUnitId);
            adView.setAdSize(AdHelper.Companion.getAdaptiveBannerSize(this));
            ((FrameLayout) findViewById(R.id.faceCutAdContainer)).addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }

        Bitmap bitmap = null;
        // The photo comes from the intent's data URI through the content resolver; decodeStream
        // returns null for undecodable data, which is handled like a read error below.
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            CrashHandler.Companion.logError("failed to load the photo", e);
        }
        if (bitmap == null) {
            Toast.makeText(this, R.string.face_cut_load_failed, Toast.LENGTH_SHORT).show();
            // The caller sees OK with a null intent in this case.
            setResult(RESULT_OK, null);
            finish();
            return;
        }
        autoFaceCutView.setImage(bitmap);
        autoFaceCutView.setEnableZoom(true);
        // Detection runs on the full bitmap with rotation 0. The listeners fire after onCreate
        // returns, and each face keeps only its bounding box.
        FaceDetection.getClient().process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(found -> {
                    List<DetectedFace> faces = new ArrayList<>();
                    for (Face face : found) faces.add(new DetectedFace(face.getBoundingBox()));
                    autoFaceCutView.setFaces(faces);
                    messageText.setText(faces.isEmpty() ? R.string.face_cut_no_face : R.string.face_cut_tap_face);
                })
                .addOnFailureListener(e -> {
                    CrashHandler.Companion.logError("face detection failed", e);
                    messageText.setText(R.string.face_cut_no_face);
                });

        // The adjust view gets the seek bar's maximum before any progress arrives.
        faceAdjustView.setMinMaxSeekBarValue(outlineSeekBar.getMax());
        outlineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether from the user or from code, passes the raw progress to
                // setRadius.
                faceAdjustView.setRadius(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * First press: the selected face goes to FaceAdjustView with an oval outline on its box. Second
     * press: the face opens in the eraser with the outside of the outline already erased.
     */
    private void onNext() {
        if (faceAdjustView.isReady()) {
            // The caller's EraserOptions are changed in place with the two cache URIs before being
            // passed to the eraser.
            EraserOptions eraserOptions = getIntent().getParcelableExtra("eraserOptions");
            try {
                // Fixed names in the cache folder mean each run overwrites the previous face and
                // mask files.
                eraserOptions.cutImageUri = saveToCache(faceAdjustView.getFaceBitmap(), "face_cut.png");
                eraserOptions.maskImageUri = saveToCache(faceAdjustView.getFaceMaskBitmap(), "face_mask.png");
            } catch (IOException e) {
                CrashHandler.Companion.logError("failed to save the face", e);
                setResult(RESULT_OK, null);
                finish();
                return;
            }
            eraserLauncher.launch(new Intent(this, EraserActivity.class).putExtra("options", eraserOptions));
            return;
        }
        // Without a selected face, the user is asked to pick one and nothing changes.
        Bitmap face = autoFaceCutView.getSelectedFaceBitmap();
        if (face == null) {
            Toast.makeText(this, R.string.face_cut_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        // The crop is the face box plus an equal margin on each side.
        Rect bounds = autoFaceCutView.getSelectedFace().getBounds();
        // The face box sits centred in the crop. A 300 by 400 crop around a 200 by 240 box gives
        // left 50 and top 80, so the oval spans 50 to 250 across and 80 to 320 down.
        float left = (face.getWidth() - bounds.width()) / 2f;
        float top = (face.getHeight() - bounds.height()) / 2f;
        Path outline = new Path();
        outline.addOval(new RectF(left, top, left + bounds.width(), top + bounds.height()), Path.Direction.CW);
        faceAdjustView.loadFace(face, outline);
        // Hides the box picker and shows the adjust view with its seek bar.
        autoFaceCutView.setVisibility(View.GONE);
        faceAdjustView.setVisibility(View.VISIBLE);
        outlineSeekBar.setVisibility(View.VISIBLE);
        messageText.setText(R.string.face_cut_adjust);
    }

    /**
     * Writes the bitmap as PNG, where the quality value has no effect, and returns a file URI for
     * the saved file.
     */
    private Uri saveToCache(Bitmap bitmap, String name) throws IOException {
        File file = new File(getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
