/*
 * Exercises the background eraser under Robolectric with native graphics. start writes a 200x200
 * test picture, builds the screen from EraserOptions and waits for the view to load its source
 * bitmap. The tests then drive the view with touches, button clicks and seek-bar callbacks and
 * read the erase mask pixel by pixel. Two shared values tie picture coordinates to the view: k
 * scales a picture point into the loaded bitmap, and toScreen maps picture points to where the
 * view should draw them, so a stroke can hit a chosen picture point. Tests that pan or zoom apply
 * the same change to toScreen so that later strokes still land.
 */
package com.misaza.lib.bgeraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.caldavel.FreeHandCutTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import eraser.EraserIds;
import eraser.EraserOptions;

/** The background eraser as a user works it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {
    private EraserActivity activity;
    private EraserView view;
    /**
     * The test's model of the view's picture-to-screen mapping, set in start and updated by the
     * pan and zoom steps.
     */
    private final Matrix toScreen = new Matrix();
    private File saveDir;
    /**
     * Loaded bitmap width over picture width. For example, a 400-px bitmap gives 2, so picture
     * point (52, 50) is mask pixel (104, 100).
     */
    private float k;

    /** A 200x200 picture: blue, a slightly darker blue strip from x 110 and a red square 140..180. */
    private void start(boolean segment) throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0, 0, 255));
        // The strip's blue is 225 against 255, a gap of 30. The magic-erase test shows that a
        // threshold of 5 stops at it and a threshold of 30 crosses it.
        for (int y = 0; y < 200; y++) for (int x = 110; x < 200; x++) picture.setPixel(x, y, Color.rgb(0, 0, 225));
        for (int y = 140; y < 180; y++) for (int x = 140; x < 180; x++) picture.setPixel(x, y, Color.RED);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(dir, "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Saved cuts must land in this folder under the "cut_" prefix, which the save test checks.
        // segment sets fitImage, which runs the automatic eraser on load.
        saveDir = new File(dir, "cuts");
        EraserOptions options = new EraserOptions();
        options.cutImageUri = Uri.fromFile(file);
        options.saveDir = saveDir;
        options.filePrefix = "cut_";
        options.fitImage = segment;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EraserActivity.class).putExtra("options", options);
        activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        view = activity.findViewById(EraserIds.eraserView);
        // The source bitmap is loaded asynchronously, so every test first waits for it.
        waitFor(() -> view.sourceBitmap != null);
        k = view.sourceBitmap.getWidth() / 200f;
        // The view is expected to fit the picture inside a 60-px margin on each side, centred and
        // keeping its aspect ratio.
        toScreen.setRectToRect(new RectF(0, 0, 200, 200), new RectF(60, 60, view.getWidth() - 60, view.getHeight() - 60), Matrix.ScaleToFit.CENTER);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper every 20 ms. The final assert makes a
        // timeout fail the test instead of carrying on.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Drags one finger from image point (x, y) to (x + 4, y), in screen pixels below it by offset. */
    private void stroke(float x, float y, float offset) {
        // The 4-px move makes a real move event. The offset is added in screen pixels after
        // mapping, so it touches below the image point by exactly that amount.
        float[] p = {x, y, x + 4, y};
        toScreen.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1] + offset, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, p[2], p[3] + offset, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p[2], p[3] + offset, 0));
    }

    /** Sends one event with a pointer at each x, y pair to the eraser view. */
    private void touch(int action, float... xy) {
        // Delegates to the free-hand cutter test's multi-touch helper.
        FreeHandCutTest.dispatch(view, action, xy);
    }

    private void seek(int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // Calls the activity's listener directly with fromUser true, as a drag on the bar would.
        activity.onProgressChanged(bar, progress, true);
    }

    private boolean erased(int x, int y) {
        // A fully opaque mask pixel means erased; any lower alpha counts as not erased.
        return Color.alpha(view.eraseMask.getPixel((int) (x * k), (int) (y * k))) == 255;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void erasesByHandAtTheOffsetRepairsAndUndoesToBothEnds() throws Exception {
        start(false);
        activity.findViewById(EraserIds.manualEraseButton).performClick();
        seek(EraserIds.cursorRadiusBar, 4);
        // With the cursor offset at 50, the touch goes 50 screen px below the point, and the erase
        // must land on the point itself.
        seek(EraserIds.cursorOffsetBar, 50);
        stroke(50, 50, 50);
        assertTrue(erased(52, 50));
        // 50 / mapRadius(1) turns the 50 screen px into picture px. The spot under the finger must
        // stay untouched, which shows that erasing follows the cursor and not the finger.
        assertFalse(erased(52, (int) (50 + 50 / toScreen.mapRadius(1))));
        assertFalse(erased(100, 100));
        // Each finished stroke is one undo step.
        assertEquals("1", text(EraserIds.undoCountText));

        activity.findViewById(EraserIds.repairButton).performClick();
        // Repair over the same spot restores it and adds a second undo step.
        stroke(50, 50, 50);
        assertFalse(erased(52, 50));
        assertEquals("2", text(EraserIds.undoCountText));

        // The first undo removes the repair, so the spot is erased again. The second removes the
        // erase, empties the undo history and disables the button, leaving both steps to redo.
        activity.findViewById(EraserIds.undoButton).performClick();
        assertTrue(erased(52, 50));
        activity.findViewById(EraserIds.undoButton).performClick();
        assertFalse(erased(52, 50));
        assertFalse(activity.findViewById(EraserIds.undoButton).isEnabled());
        assertEquals("2", text(EraserIds.redoCountText));
        // Undo with an empty history is a no-op; the redo count stays 2.
        view.undo();
        assertEquals("2", text(EraserIds.redoCountText));

        // Redoing both replays the erase and then the repair, so the spot ends restored, redo is
        // disabled and both steps are back in the undo count.
        activity.findViewById(EraserIds.redoButton).performClick();
        activity.findViewById(EraserIds.redoButton).performClick();
        assertFalse(erased(52, 50));
        assertFalse(activity.findViewById(EraserIds.redoButton).isEnabled());
        assertEquals("2", text(EraserIds.undoCountText));
    }

    @Test
    public void magicEraseFillsColoursWithinTheThresholdInsideTheBrush() throws Exception {
        start(false);
        seek(EraserIds.cursorOffsetBar, 0);
        // At threshold 5, the magic erase under the brush takes the main blue near the touch but
        // neither the darker strip at x 120 nor the far corner.
        seek(EraserIds.magicThresholdBar, 5);
        stroke(80, 100, 0);
        assertTrue(erased(84, 100));
        assertFalse(erased(120, 100));
        assertFalse(erased(0, 0));

        // Undo clears the first fill so the second starts from an untouched mask.
        view.undo();
        seek(EraserIds.magicThresholdBar, 30);
        // At threshold 30 the fill crosses into the strip but still leaves the corner and the red
        // square.
        stroke(80, 100, 0);
        assertTrue(erased(120, 100));
        assertFalse(erased(0, 0));
        assertFalse(erased(150, 150));
    }

    @Test
    public void zoomsPansAndTogglesTheCheckerboard() throws Exception {
        start(false);
        // Zoom mode turns a one-finger drag into a pan. The drag moves by (30, 10), so toScreen
        // shifts by the same amount.
        activity.findViewById(EraserIds.zoomButton).performClick();
        // The cursor's draw radius before zooming, compared after the pinch.
        float radius = view.getCursorDrawRadius(0);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 130, 110, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 130, 110, 0));
        toScreen.postTranslate(30, 10);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100; at[0].y = 100; at[1].x = 150; at[1].y = 100;
        view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Setting bit 8 puts pointer index 1 into the action's pointer-index bits, so this is the
        // second finger going down.
        view.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[1].x = 200;
        // The fingers go from 50 px apart to 100, doubling the zoom, and the cursor's draw radius
        // must halve.
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(radius / 2, view.getCursorDrawRadius(0), 0.01f);
        // Doubling around the starting midpoint (125, 100) and moving 25 px after the midpoint,
        // which went from 125 to 150, models the same pinch in toScreen.
        toScreen.postScale(2, 2, 125, 100);
        toScreen.postTranslate(25, 0);
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));

        activity.findViewById(EraserIds.manualEraseButton).performClick();
        seek(EraserIds.cursorOffsetBar, 0);
        // A stroke after the zoom hits its picture point only if toScreen matches the view's new
        // mapping.
        stroke(60, 60, 0);
        assertTrue(erased(62, 60));

        // The checkerboard's top-left pixel is white in the light theme. The theme button swaps in
        // a bitmap whose red is below 100.
        int light = ((BitmapDrawable) activity.findViewById(EraserIds.backgroundContainer).getBackground()).getBitmap().getPixel(0, 0);
        activity.findViewById(EraserIds.themeButton).performClick();
        int dark = ((BitmapDrawable) activity.findViewById(EraserIds.backgroundContainer).getBackground()).getBitmap().getPixel(0, 0);
        assertEquals(Color.WHITE, light);
        assertTrue(Color.red(dark) < 100);
    }

    @Test
    public void pinchScalesAroundItsStartAndSettlesAtTheSmallestZoomAroundTheFingers() throws Exception {
        start(false);
        activity.findViewById(EraserIds.zoomButton).performClick();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The fingers start 400 px apart around the centre, squeeze to 240 with the midpoint moved
        // 20 px right, then to 40 centred again: 40 / 400 gives 0.1 around (cx, cy).
        touch(MotionEvent.ACTION_DOWN, cx - 200, cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), cx - 200, cy, cx + 200, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 140, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 20, cy, cx + 20, cy);
        assertMatrix(0.1f, cx, cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), cx - 20, cy, cx + 20, cy);
        touch(MotionEvent.ACTION_UP, cx - 20, cy);
        // After the fingers lift, the view settles at 1/1.9 of the fit, still around the same
        // point.
        assertMatrix(1 / 1.9f, cx, cy);
    }

    /** The view shows the picture as the fit, scaled by factor around (px, py). */
    private void assertMatrix(float factor, float px, float py) {
        // The view's matrix maps bitmap pixels, which are k times picture pixels, so its scale
        // times k must equal the scale per picture pixel. Translations may differ by half a pixel.
        Matrix expected = new Matrix(toScreen);
        expected.postScale(factor, factor, px, py);
        float[] e = new float[9];
        expected.getValues(e);
        assertEquals(e[Matrix.MSCALE_X], view.matrixValues[Matrix.MSCALE_X] * k, 0.001f);
        assertEquals(e[Matrix.MTRANS_X], view.matrixValues[Matrix.MTRANS_X], 0.5f);
        assertEquals(e[Matrix.MTRANS_Y], view.matrixValues[Matrix.MTRANS_Y], 0.5f);
    }

    @Test
    public void savesThroughTheSmoothEdgesDialogAndBackAsksFirst() throws Exception {
        start(false);
        activity.findViewById(EraserIds.manualEraseButton).performClick();
        seek(EraserIds.cursorOffsetBar, 0);
        // The stroke at the centre is what the saved PNG must show as transparent.
        stroke(100, 100, 0);

        // With an edit made, back asks in a dialog instead of finishing. The negative button
        // dismisses it and leaves the screen open.
        activity.findViewById(EraserIds.backButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(activity.isFinishing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        activity.findViewById(EraserIds.edgeButton).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A SmoothEdgeView with no bitmap is laid out and drawn to check that drawing it without a
        // picture completes.
        SmoothEdgeView empty = new SmoothEdgeView(activity, null);
        empty.layout(0, 0, 100, 100);
        empty.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        SmoothEdgeView preview = dialog.findViewById(EraserIds.edgeDialogPreview);
        // Raising the blur from its starting value to 20 must produce more partly transparent
        // pixels in the preview. Applying at 3 then saves.
        int soft = partlyClear(preview.resultBitmap);
        ((SeekBar) dialog.findViewById(EraserIds.edgeBlurBar)).setProgress(20);
        assertTrue(partlyClear(preview.resultBitmap) > soft);
        ((SeekBar) dialog.findViewById(EraserIds.edgeBlurBar)).setProgress(3);
        dialog.findViewById(EraserIds.edgeApplyButton).performClick();
        // Saving runs asynchronously; the screen finishes once the file is written.
        waitFor(activity::isFinishing);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        Intent result = shadowOf(activity).getResultIntent();
        File saved = new File(result.getStringExtra("filePath"));
        assertEquals(saveDir, saved.getParentFile());
        // The name is the prefix, 14 digits and .png.
        assertTrue(saved.getName().matches("cut_\\d{14}\\.png"));
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(saved));
        assertNotNull(png);
        // The erased centre is fully clear and the corner at (2, 2) stays fully opaque.
        assertEquals(0, Color.alpha(png.getPixel(png.getWidth() / 2, png.getHeight() / 2)));
        assertEquals(255, Color.alpha(png.getPixel(2, 2)));
    }

    private static int partlyClear(Bitmap bitmap) {
        // Counts pixels with alpha strictly between 0 and 255, the soft edge that blurring
        // produces.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) for (int x = 0; x < bitmap.getWidth(); x++) {
            int a = Color.alpha(bitmap.getPixel(x, y));
            if (a > 0 && a < 255) count++;
        }
        return count;
    }

    @Test
    public void automaticEraserRemovesTheBackgroundAsOneUndoableStep() throws Exception {
        start(true);
        // The automatic eraser runs on load and records its whole result as a single undo step, so
        // the test waits for a count of 1.
        waitFor(() -> "1".equals(text(EraserIds.undoCountText)));
        assertTrue(erased(5, 5));
        // The background, in both blues, is erased and the red square is kept.
        assertTrue(erased(150, 20));
        assertFalse(erased(160, 160));

        activity.findViewById(EraserIds.manualEraseButton).performClick();
        seek(EraserIds.cursorOffsetBar, 0);
        // A manual stroke on top erases part of the square as a second step.
        stroke(160, 160, 0);
        assertTrue(erased(162, 160));
        assertEquals("2", text(EraserIds.undoCountText));

        // Two undos take back both steps, including the automatic one, so the background returns.
        view.undo();
        view.undo();
        assertFalse(erased(5, 5));
    }
}
