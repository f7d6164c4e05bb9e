/*
 * Robolectric tests of the automatic face cut on a generated 400 x 400 photo. open paints the
 * photo, with or without a drawn face, saves it to a temporary folder and starts the activity with
 * face-cut and eraser options. The tests then tap or pinch the face view through synthetic events,
 * step through the adjust and eraser screens, and check detected faces, masks, the image matrix
 * and the final saved file.
 */
package app.facecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import app.caldavel.FreeHandCutTest;
import com.misaza.cupace.R;
import com.misaza.lib.bgeraser.EraserActivity;
import com.misaza.lib.bgeraser.EraserView;
import com.misaza.lib.facedetection.AutoFaceCutView;
import com.misaza.lib.facedetection.FaceAdjustView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import eraser.EraserIds;
import eraser.EraserOptions;

/** The automatic face cut, run as the cropper hub starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoFaceCutActivityTest {

    /**
     * Gives each test fresh folders for the photo and the cuts.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AutoFaceCutActivity open(boolean withFace) throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(70, 90, 120));
        // Flat ovals and bars in skin and dark tones, laid out like a face, must yield one
        // detected face containing (200, 175).
        if (withFace) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(60, 40, 30));
            canvas.drawOval(new RectF(100, 60, 300, 220), paint);
            paint.setColor(Color.rgb(225, 185, 160));
            canvas.drawOval(new RectF(110, 85, 290, 315), paint);
            paint.setColor(Color.rgb(70, 50, 40));
            canvas.drawRoundRect(new RectF(130, 145, 180, 155), 4, 4, paint);
            canvas.drawRoundRect(new RectF(220, 145, 270, 155), 4, 4, paint);
            paint.setColor(Color.rgb(40, 30, 30));
            canvas.drawOval(new RectF(138, 165, 172, 183), paint);
            canvas.drawOval(new RectF(228, 165, 262, 183), paint);
            paint.setColor(Color.rgb(190, 150, 130));
            canvas.drawOval(new RectF(188, 200, 212, 235), paint);
            paint.setColor(Color.rgb(150, 60, 60));
            canvas.drawOval(new RectF(165, 255, 235, 273), paint);
        }
        EraserOptions eraserOptions = new EraserOptions();
        eraserOptions.saveDir = tmp.newFolder("cuts");
        eraserOptions.filePrefix = "cut_";
        File file = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo goes in as the intent's data; both option objects travel as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoFaceCutActivity.class)
                .setData(Uri.fromFile(file))
                .putExtra("options", new AutoFaceCutOptions(null, "banner-unit"))
                .putExtra("eraserOptions", eraserOptions);
        // visible() lays the views out so the face view has a size; idling runs work posted during
        // start.
        AutoFaceCutActivity activity = Robolectric.buildActivity(AutoFaceCutActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void tap(AutoFaceCutView view, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Sends one event with a pointer at each x, y pair. */
    private static void touch(AutoFaceCutView view, int action, float... xy) {
        FreeHandCutTest.dispatch(view, action, xy);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s of real time, idling the main looper every 20 ms, then asserts, so
        // a condition never met fails rather than hangs.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void cutsTheTappedFaceWithAnAdjustableOutline() throws Exception {
        AutoFaceCutActivity activity = open(true);
        AutoFaceCutView faces = activity.findViewById(R.id.autoFaceCutView);
        assertEquals(1, faces.getFaces().size());
        Rect box = faces.getFaces().get(0).getBounds();
        assertTrue(box.contains(200, 175));

        // Box centre from photo pixels to view pixels: x = cx · scale + translation, so with scale
        // 0.5 and translation 40 a centre at 200 maps to 140.
        float[] m = faces.getImageMatrixValues();
        float x = box.centerX() * m[Matrix.MSCALE_X] + m[Matrix.MTRANS_X];
        float y = box.centerY() * m[Matrix.MSCALE_Y] + m[Matrix.MTRANS_Y];
        tap(faces, x, y, MotionEvent.ACTION_DOWN);
        tap(faces, x, y, MotionEvent.ACTION_UP);
        assertNotNull(faces.getSelectedFace());

        activity.findViewById(R.id.faceCutNext).performClick();
        FaceAdjustView adjust = activity.findViewById(R.id.faceAdjustView);
        assertTrue(adjust.isReady());
        // Opaque marks what is removed and clear what is kept: the corner (1, 1) is removed, the
        // mask's centre kept.
        Bitmap mask = adjust.getFaceMaskBitmap();
        assertEquals(255, Color.alpha(mask.getPixel(1, 1)));
        assertEquals(0, Color.alpha(mask.getPixel(mask.getWidth() / 2, mask.getHeight() / 2)));
        // Two pixels left of the box's left side on the middle row, taking the face as centred in
        // the mask; for a 400 px mask and a 180 px box, 200 − 90 − 2 = 108.
        int edge = mask.getWidth() / 2 - box.width() / 2 - 2;
        assertEquals(255, Color.alpha(mask.getPixel(edge, mask.getHeight() / 2)));

        ((SeekBar) activity.findViewById(R.id.outlineSeekBar)).setProgress(200);
        // An outline of 200 widens the kept area until that pixel is clear.
        assertEquals(0, Color.alpha(adjust.getFaceMaskBitmap().getPixel(edge, mask.getHeight() / 2)));

        activity.findViewById(R.id.faceCutNext).performClick();
        // Robolectric only records the eraser launch, so the test builds it from the intent.
        Intent toEraser = shadowOf(activity).getNextStartedActivityForResult().intent;
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, toEraser).setup().get();
        EraserView eraserView = eraser.findViewById(EraserIds.eraserView);
        // The eraser's mask arrives later; waiting for its opaque corner shows the face mask was
        // carried over.
        waitFor(() -> eraserView.eraseMask != null && Color.alpha(eraserView.eraseMask.getPixel(1, 1)) == 255);
        Bitmap erased = eraserView.eraseMask;
        assertEquals(0, Color.alpha(erased.getPixel(erased.getWidth() / 2, erased.getHeight() / 2)));
        eraser.findViewById(EraserIds.edgeButton).performClick();
        // Applying the edge dialog must lead the eraser to save and finish.
        ShadowDialog.getLatestDialog().findViewById(EraserIds.edgeApplyButton).performClick();
        waitFor(eraser::isFinishing);

        Intent saved = shadowOf(eraser).getResultIntent();
        // The eraser's result is handed back by hand; the face cut must then finish with a
        // "filePath" naming an existing file.
        shadowOf(activity).receiveResult(toEraser, Activity.RESULT_OK, saved);
        assertTrue(activity.isFinishing());
        assertTrue(new File(shadowOf(activity).getResultIntent().getStringExtra("filePath")).isFile());
    }

    @Test
    public void pinchKeepsThePointUnderItsStartUnderTheMovingFingers() throws Exception {
        AutoFaceCutView view = open(false).findViewById(R.id.autoFaceCutView);
        // Cloned so the starting values stay fixed whatever the later calls return.
        float[] m = view.getImageMatrixValues().clone();
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // 1 << 8 puts pointer index 1 in the action, ACTION_POINTER_INDEX_SHIFT being 8.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 200, 300, 200);
        // Both fingers move 50 px right together: a pure pan, with the 200 px distance kept.
        touch(view, MotionEvent.ACTION_MOVE, 150, 200, 350, 200);
        // Now 400 px apart around (350, 250), from 200 px around (200, 200): the photo point first
        // under (200, 200) must end within half a pixel of (350, 250).
        touch(view, MotionEvent.ACTION_MOVE, 150, 250, 550, 250);
        float[] n = view.getImageMatrixValues();
        assertEquals(350, (200 - m[Matrix.MTRANS_X]) / m[Matrix.MSCALE_X] * n[Matrix.MSCALE_X] + n[Matrix.MTRANS_X], 0.5f);
        assertEquals(250, (200 - m[Matrix.MTRANS_Y]) / m[Matrix.MSCALE_Y] * n[Matrix.MSCALE_Y] + n[Matrix.MTRANS_Y], 0.5f);
    }

    @Test
    public void saysSoWhenThePhotoHasNoFace() throws Exception {
        AutoFaceCutActivity activity = open(false);
        assertTrue(((AutoFaceCutView) activity.findViewById(R.id.autoFaceCutView)).getFaces().isEmpty());
        assertEquals(activity.getString(R.string.face_cut_no_face),
                ((TextView) activity.findViewById(R.id.faceCutMessage)).getText().toString());
    }
}
