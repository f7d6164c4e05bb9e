/*
 * Runs the cropper hub end to end under Robolectric. builder() creates a plain host activity and
 * registers a callback that records each result as "result type file" in got. The builder's start
 * or startWithSource makes the host start the hub for a result, openHub builds the hub from that
 * started intent, and handBack passes the finished hub's code and data to the host so the callback
 * fires. The calls must come in that order, with the host started and resumed before the builder
 * launches. In between, tests click the hub's buttons, answer its picker and tool launches with
 * receiveResult, and decode the file named at the end of a result to check its pixels.
 */
package com.misaza.lib.cropperhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;
import com.misaza.lib.bgeraser.EraserActivity;
import com.misaza.lib.bgeraser.EraserView;
import com.misaza.lib.cropperfreehand.ImageCaldaVelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.caldavel.CropOptions;
import eraser.EraserIds;

import app.util.FileProviderCache;

/** The cropper hub, started through ImageCropperHub as its callers start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropperHubTest {
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * Results accumulate across hub runs within a test, so a second run is read at index 1.
     */
    private final List<String> got = new ArrayList<>();
    private ActivityController<AppCompatActivity> host;
    private Intent hubIntent;
    private CropperHubActivity hub;

    private ImageCropperHub.Builder builder() {
        // The host is only created here; each test starts and resumes it before launching the hub.
        host = Robolectric.buildActivity(AppCompatActivity.class).create();
        return ImageCropperHub.with(host.get()).setResultCallback((file, type, result) -> got.add(result + " " + type + " " + file));
    }

    private void openHub() {
        // Takes the launch the host made for a result; the hub is built from exactly that intent.
        hubIntent = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        hub = Robolectric.buildActivity(CropperHubActivity.class, hubIntent).setup().get();
    }

    private void handBack() {
        // The hub must already be finishing. Its result code and intent are passed to the host,
        // which invokes the callback.
        assertTrue(hub.isFinishing());
        shadowOf(host.get()).receiveResult(hubIntent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    /** A plain red 300 x 200 photo. */
    private Uri photo() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(cache, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A 600 x 400 red photo with a blue face left of centre and a green one right of it. */
    private Uri twoFaces() throws Exception {
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawCircle(100, 200, 80, paint);
        paint.setColor(Color.GREEN);
        canvas.drawCircle(500, 200, 80, paint);
        File file = new File(cache, "faces.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Drags the hub's crop frame by its middle as far as x (it stops at the picture's edge), then crops. */
    private void dragFrameAndCrop(float x) {
        ShadowLooper.idleMainLooper();
        CropImageView view = hub.findViewById(R.id.cropperHubImage);
        RectF frame = view.getCropWindowRect();
        long t = SystemClock.uptimeMillis();
        // Touches go to the crop view's second child, the overlay that moves the frame. Dragging
        // from the frame's centre moves the whole frame.
        View overlay = view.getChildAt(1);
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.centerX(), frame.centerY(), 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, frame.centerY(), 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, frame.centerY(), 0));
        hub.findViewById(R.id.cropperHubCrop).performClick();
        handBack();
    }

    /**
     * Needs an exact colour match, so blended pixels at edges never count.
     */
    private static boolean holds(Bitmap image, int color) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    private static Bitmap decode(String result) throws Exception {
        // Takes the path as the text after the last space in a result, which relies on the path
        // containing no space.
        byte[] png = Files.readAllBytes(new File(result.substring(result.lastIndexOf(' ') + 1)).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Before
    public void clearProviderCache() throws ReflectiveOperationException {
        // Cleared before each test so that a provider entry from one test cannot affect another.
        FileProviderCache.clear();
    }

    @Test
    public void picksAPhotoAndHandsBackTheFreeHandCut() throws Exception {
        File faces = new File(cache, "faces");
        // All four extra tools are enabled, and the third CaldaVel unit id sets the bar position
        // to TOP.
        ImageCropperHub.Builder builder = builder().enableCaldaVel().enableBgEraser().enableAutoBgEraser().enableAutoFaceCrop()
                .setCaldaVelDestPath(faces).setCaldaVelDestPrefixName("face_").setCaldaVelUnitIds("banner", "interstitial", "TOP");
        host.start().resume();
        builder.start();
        openHub();
        // With no source, the hub first opens a chooser with request code 200. Its first initial
        // intent is the camera intent, whose output URI goes through the app's file provider.
        ShadowActivity.IntentForResult pick = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent camera = (Intent) pick.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.misaza.cupace.fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        Uri photo = photo();
        // Answering the picker with the photo loads it into the crop view. The four tool buttons
        // then show because each was enabled.
        shadowOf(hub).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertNotNull(((CropImageView) hub.findViewById(R.id.cropperHubImage)).getWholeImageRect());
        for (int id : new int[]{R.id.cropperHubFreeHand, R.id.cropperHubBgEraser, R.id.cropperHubAutoBgEraser, R.id.cropperHubAutoFaceCut}) {
            assertEquals(View.VISIBLE, hub.findViewById(id).getVisibility());
        }

        hub.findViewById(R.id.cropperHubFreeHand).performClick();
        ShadowActivity.IntentForResult cut = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(ImageCaldaVelActivity.class.getName(), cut.intent.getComponent().getClassName());
        // The free-hand cutter receives the source photo, the destination folder, the prefix and
        // the bar position.
        CropOptions options = cut.intent.getParcelableExtra("options");
        assertEquals(photo, options.sourceUri);
        assertEquals(faces, options.outputFile);
        assertEquals("face_", options.outputFileName);
        assertEquals("TOP", options.barPosition);
        // The path the cutter returns is passed through unchanged as a success of type 3.
        shadowOf(hub).receiveResult(cut.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", faces + "/face_1.png"));
        handBack();
        assertEquals(List.of("SUCCESS 3 " + faces + "/face_1.png"), got);
    }

    @Test
    public void theEraserCutLandsInTheFolderTheOptionsName() throws Exception {
        File faces = new File(cache, "faces");
        ImageCropperHub.Builder builder = builder().enableBgEraser().setBgEraserDestPath(faces).setBgEraserDestPrefixName("face_");
        host.start().resume();
        builder.startWithSource(photo());
        openHub();
        hub.findViewById(R.id.cropperHubBgEraser).performClick();
        ShadowActivity.IntentForResult cut = shadowOf(hub).getNextStartedActivityForResult();
        // The real eraser is built from the hub's launch intent and waits up to 500 rounds of 20
        // ms to load its picture. Applying the smooth-edge dialog with no erasing saves a file,
        // and the eraser's result goes back to the hub.
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, cut.intent).setup().get();
        EraserView view = eraser.findViewById(EraserIds.eraserView);
        for (int i = 0; i < 500 && view.sourceBitmap == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        eraser.findViewById(EraserIds.edgeButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(EraserIds.edgeApplyButton).performClick();
        for (int i = 0; i < 500 && !eraser.isFinishing(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        shadowOf(hub).receiveResult(cut.intent, shadowOf(eraser).getResultCode(), shadowOf(eraser).getResultIntent());
        handBack();
        // Eraser results come back as type 4, with the file saved in the configured folder under
        // the configured prefix.
        assertTrue(got.get(0), got.get(0).startsWith("SUCCESS 4 " + faces + "/face_"));
        assertNotNull(decode(got.get(0)));
    }

    @Test
    public void hiddenOptionsThenSkipKeepsThePhotoWhereTheCropsGo() throws Exception {
        File faces = new File(cache, "faces");
        ImageCropperHub.Builder builder = builder().hideCropTypeOptions().hideCropShapeOptions()
                .setCaldaVelDestPath(faces).setCaldaVelDestPrefixName("face_");
        host.start().resume();
        builder.startWithSource(photo());
        openHub();
        // Both option rows are hidden by the builder.
        assertEquals(View.GONE, hub.findViewById(R.id.cropperHubTypeOptions).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.cropperHubShapeOptions).getVisibility());
        // Skip saves the untouched photo into the CaldaVel destination under its prefix as type
        // 99; the 300-px width shows it is not cropped.
        hub.findViewById(R.id.cropperHubSkip).performClick();
        handBack();
        assertTrue(got.get(0), got.get(0).startsWith("SUCCESS 99 " + faces + "/face_"));
        assertEquals(300, decode(got.get(0)).getWidth());
    }

    @Test
    public void theUserFramesOneFaceWithTheCircleAndTheSquare() throws Exception {
        Uri photo = twoFaces();
        ImageCropperHub.Builder builder = builder();
        host.start().resume();
        builder.startWithSource(photo);
        openHub();
        // The circle button switches the frame to an oval.
        hub.findViewById(R.id.cropperHubCircle).performClick();
        assertEquals(CropImageView.CropShape.OVAL, ((CropImageView) hub.findViewById(R.id.cropperHubImage)).getCropShape());
        // Dragging to x 0 pushes the frame against the left edge, over the blue face. The oval
        // crop comes back as type 2, square, transparent in the corner and holding blue but not
        // green.
        dragFrameAndCrop(0);
        assertTrue(got.get(0), got.get(0).startsWith("SUCCESS 2 "));
        Bitmap circle = decode(got.get(0));
        assertEquals(circle.getWidth(), circle.getHeight());
        assertEquals(0, Color.alpha(circle.getPixel(2, 2)));
        assertTrue(holds(circle, Color.BLUE));
        assertFalse(holds(circle, Color.GREEN));

        // A fresh host and hub, now with a fixed 100x200 output size and the default shape.
        builder = builder().setCropperOutputSize(100, 200);
        host.start().resume();
        builder.startWithSource(photo);
        openHub();
        // Dragging far right pins the frame over the green face. The rectangle crop comes back as
        // type 1, scaled to exactly 100x200.
        dragFrameAndCrop(10000);
        assertTrue(got.get(1), got.get(1).startsWith("SUCCESS 1 "));
        Bitmap cropped = decode(got.get(1));
        assertEquals(100, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        assertTrue(holds(cropped, Color.GREEN));
        assertFalse(holds(cropped, Color.BLUE));
    }

    @Test
    public void aCancelledPickComesBackCanceled() {
        ImageCropperHub.Builder builder = builder();
        host.start().resume();
        builder.start();
        openHub();
        ShadowActivity.IntentForResult pick = shadowOf(hub).getNextStartedActivityForResult();
        // A cancelled pick ends the hub at once, with type 0 and no file.
        shadowOf(hub).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        handBack();
        assertEquals(List.of("CANCELED 0 null"), got);
    }

    @Test
    public void anUnreadablePictureComesBackFailed() throws Exception {
        // Both image-read permissions are granted up front, leaving the unreadable bytes as the
        // cause of the failure.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        File broken = new File(cache, "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        ImageCropperHub.Builder builder = builder();
        host.start().resume();
        builder.startWithSource(Uri.fromFile(broken));
        openHub();
        // The hub shows the load-failed toast and finishes with a failed result of type 0 and no
        // file.
        assertEquals(hub.getString(R.string.failed_to_load_image), ShadowToast.getTextOfLatestToast());
        handBack();
        assertEquals(List.of("FAILED 0 null"), got);
    }
}
