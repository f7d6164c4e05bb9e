/*
 * Robolectric tests that drive the free-hand cut screen with synthetic touches and button clicks,
 * then judge it by rendered pixels, the view's static point list, its fields and the saved PNG.
 * Each test calls open first, which fills the activity and view fields that every helper uses;
 * idle advances the paused main looper so posted work and dialogs appear.
 */
package app.caldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.misaza.lib.cropperfreehand.ImageCaldaVelActivity;
import com.misaza.lib.cropperfreehand.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The free-hand cut screen, run as a user would. The photo fills a 320 x 320 square at the view's top left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeHandCutTest {
    /**
     * Fill of the generated photo; the saved face's middle must keep exactly this colour.
     */
    private static final int RED = Color.rgb(200, 30, 30);
    private ImageCaldaVelActivity activity;
    /**
     * Kept across open calls, so open checks the view's context before reusing it.
     */
    private CaldaVelView view;

    @Test
    public void cutsAFaceThroughTheBuilderAndSavesItsInside() throws Exception {
        // The callback records each result as "status path" so the round trip can be checked at
        // the end.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).create();
        File folder = new File(host.get().getCacheDir(), "faces");
        List<String> got = new ArrayList<>();
        ImageCropper.Builder builder = ImageCropper.newBuilder(host.get()).setOutputFile(folder).setOutputFileName("face_")
                .setResultCallback((filePath, status) -> got.add(status + " " + filePath));
        host.start().resume();
        builder.start(photo());
        // Robolectric only records the launch, so the test builds the cut screen from the captured
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        open(started.intent);

        // A press low in the photo puts the glass in the top corner; dragging up to y 100 moves it
        // to the bottom.
        touch(MotionEvent.ACTION_DOWN, 160, 220);
        assertTrue(glassAt(true));
        touch(MotionEvent.ACTION_MOVE, 160, 100);
        assertTrue(glassAt(false));
        touch(MotionEvent.ACTION_UP, 160, 100);
        // Clearing drops the drag's points; the loop's end at x 218, 2 px from its start, closes
        // it and asks for confirmation.
        activity.findViewById(IdRes.clear).performClick();
        drawLoop(24, 218);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog blur = ShadowDialog.getLatestDialog();
        SeekBar seekBar = blur.findViewById(IdRes.blurSeekBar);
        // The tracking callbacks bracket setProgress as a real drag would; the dialog's preview
        // must then hold radius 4.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(4);
        listener.onStopTrackingTouch(seekBar);
        assertEquals(4, ((BlurPreviewView) ((ViewGroup) blur.findViewById(IdRes.previewContainer)).getChildAt(0)).blurRadius);
        blur.findViewById(IdRes.saveButton).performClick();
        // At most 200 rounds of idling plus a 20 ms real sleep, until the activity finishes after
        // saving.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) { idle(); Thread.sleep(20); }
        // The builder's callback is expected only after the cut screen's result reaches the host.
        shadowOf(host.get()).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("SUCCESS " + folder + "/face_"));
        // substring(8) drops the 8-character "SUCCESS " prefix, leaving the path.
        byte[] png = Files.readAllBytes(new File(got.get(0).substring(8)).toPath());
        Bitmap face = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The PNG must be 160 px wide, clear near its top left corner outside the ring, and red
        // inside.
        assertEquals(160, face.getWidth());
        assertEquals(0, Color.alpha(face.getPixel(2, 2)));
        assertEquals(RED, face.getPixel(80, 80));
    }

    @Test
    public void undoClearZoomPanTutorialAndExitQuestion() throws Exception {
        open(optionsIntent());
        stroke(100);
        stroke(140);
        // Each stroke sends five events, each adding one point, so two make 10 and undo removes
        // the last five.
        assertEquals(10, CaldaVelView.points.size());
        activity.findViewById(IdRes.bt_undo).performClick();
        assertEquals(5, CaldaVelView.points.size());
        activity.findViewById(IdRes.clear).performClick();
        assertEquals(0, CaldaVelView.points.size());

        // In cutDel's mode the fingers go from 40 px to 80 px apart, both pairs centred on (120,
        // 150): a twofold zoom about that point.
        activity.findViewById(IdRes.cutDel).performClick();
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 140, 150);
        touch(MotionEvent.ACTION_MOVE, 100, 150, 160, 150);
        touch(MotionEvent.ACTION_MOVE, 80, 150, 160, 150);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 150, 160, 150);
        touch(MotionEvent.ACTION_UP, 80, 150);
        // The new point comes out in photo terms: 120 + (160 − 120) / 2 = 140 and 150 + (170 −
        // 150) / 2 = 160.
        activity.findViewById(IdRes.cutAdd).performClick();
        touch(MotionEvent.ACTION_DOWN, 160, 170);
        assertEquals("140.0, 160.0", CaldaVelView.points.get(0).toString());
        // Clearing keeps the zoom; a 40 px drag at 2x shifts the photo 20 of its pixels, so the
        // same touch gives x 140 − 20 = 120.
        activity.findViewById(IdRes.clear).performClick();
        activity.findViewById(IdRes.cutDel).performClick();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 140, 100);
        touch(MotionEvent.ACTION_UP, 140, 100);
        activity.findViewById(IdRes.cutAdd).performClick();
        touch(MotionEvent.ACTION_DOWN, 160, 170);
        assertEquals("120.0, 160.0", CaldaVelView.points.get(0).toString());

        // Tapping through the guide overlay at the highlighted button's centre, in window
        // coordinates, must reach the view and set editMode to 1.
        activity.findViewById(IdRes.info).performClick();
        idle();
        View zoomButton = activity.findViewById(IdRes.cutDel);
        TapTargetView guide = find(activity.getWindow().getDecorView(), TapTargetView.class).get(0);
        int[] at = new int[2];
        zoomButton.getLocationInWindow(at);
        tap(guide, at[0] + zoomButton.getWidth() / 2f, at[1] + zoomButton.getHeight() / 2f);
        assertEquals(1, view.editMode);

        // On a fresh screen, back must first ask; only the positive answer finishes the activity.
        open(optionsIntent());
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsChangeTheLineColourAndGlassOfTheNextLoop() throws Exception {
        open(optionsIntent());
        activity.findViewById(IdRes.bt_setting).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(IdRes.settings);
        fragment.findPreference("color_cut_dot").performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = find(picker.getWindow().getDecorView(), SeekBar.class);
        // Bars set to 0, 255 and 0 must give Color.GREEN, the line colour counted below.
        bars.get(0).setProgress(0);
        bars.get(1).setProgress(255);
        bars.get(2).setProgress(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((Preference) fragment.findPreference("show_glass_cut")).performClick();
        settings.finish();
        // A cancelled result with no data, so both changes must reach the cut screen without
        // result extras.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        // The finger stays down, so an enabled glass would still be drawn with its white rim.
        touch(MotionEvent.ACTION_DOWN, 100, 220);
        for (int x = 130; x <= 220; x += 30) touch(MotionEvent.ACTION_MOVE, x, 220);
        int[] counts = countColours(Color.GREEN, Color.WHITE);
        assertTrue(counts[0] > 0);
        assertEquals(0, counts[1]);
    }

    @Test
    public void theLoopClosesOnlyWhenALongLineEndsNearItsStart() throws Exception {
        // Same ring three times: 8 points is too short a line, an end at x 190 is 30 px from the
        // start at 220, and only 24 points ending at 218 close it.
        open(optionsIntent());
        drawLoop(8, 218);
        assertTrue(view.drawingEnabled);
        activity.findViewById(IdRes.clear).performClick();
        drawLoop(24, 190);
        assertTrue(view.drawingEnabled);
        activity.findViewById(IdRes.clear).performClick();
        drawLoop(24, 218);
        assertFalse(view.drawingEnabled);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cropWithNoLoopShowsHowToCut() throws Exception {
        open(optionsIntent());
        activity.findViewById(IdRes.crop).performClick();
        android.app.AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(AppStrings.info_detail_cut), ((TextView) help.findViewById(IdRes.textDialog2)).getText().toString());
        Drawable picture = ((SimpleDraweeView) help.findViewById(IdRes.thumbDialog2)).getDrawable();
        // Reference colour from pixel (32, 32) of the sample resource, matched against the
        // drawee's centre.
        int blue = BitmapFactory.decodeResource(activity.getResources(), caldavel.Drawables.img_ex_first).getPixel(32, 32);
        Bitmap shot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The drawee fills in later, so the picture is redrawn up to 100 times until its centre
        // matches; Math.max keeps createBitmap from getting a zero size before layout.
        for (int i = 0; i < 100 && shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2) != blue; i++) {
            idle();
            Thread.sleep(20);
            shot = Bitmap.createBitmap(Math.max(1, picture.getBounds().width()), Math.max(1, picture.getBounds().height()), Bitmap.Config.ARGB_8888);
            picture.draw(new Canvas(shot));
        }
        assertTrue(picture.getBounds().toString(), picture.getBounds().height() > 100);
        assertEquals(blue, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
    }

    /**
     * A 300 x 300 solid red PNG in the cache, rewriting photo.png on each call.
     */
    private static Uri photo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Opens the cut screen directly with CropOptions as the "options" extra, without the builder.
     */
    private static Intent optionsIntent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CropOptions options = new CropOptions(context);
        options.sourceUri = photo();
        return new Intent(context, ImageCaldaVelActivity.class).putExtra("options", options);
    }

    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(ImageCaldaVelActivity.class, intent).setup().get();
        RelativeLayout box = activity.findViewById(IdRes.relative_layout);
        // Up to 300 rounds of idling plus a 10 ms sleep, until the layout's last child is a crop
        // view of this activity with a width.
        for (int i = 0; i < 300 && (view == null || view.getContext() != activity || view.getWidth() == 0); i++) {
            idle();
            Thread.sleep(10);
            View last = box.getChildAt(box.getChildCount() - 1);
            if (last instanceof CaldaVelView) view = (CaldaVelView) last;
        }
        assertTrue(view.getWidth() > 0);
    }

    /**
     * Moves fake time 500 ms forward, running every task due in that window.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Sends one event with a pointer at each x, y pair to the crop view. */
    private void touch(int action, float... xy) {
        dispatch(view, action, xy);
    }

    /** Sends one event with a pointer at each x, y pair to the target (the other cutters' tests use it too). */
    public static void dispatch(View target, int action, float... xy) {
        // Each x, y pair becomes a pointer whose id equals its index; an odd trailing value is
        // dropped. For POINTER_DOWN and POINTER_UP the caller must put the index into the action.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void tap(View target, float x, float y) {
        dispatch(target, MotionEvent.ACTION_DOWN, x, y);
        dispatch(target, MotionEvent.ACTION_UP, x, y);
        // Idling lets a click posted by the target run.
        idle();
    }

    /** A ring of n points of radius 60 round (160, 160), from (220, 160) round to (endX, 160). */
    private void drawLoop(int n, float endX) {
        touch(MotionEvent.ACTION_DOWN, 220, 160);
        for (int i = 1; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            touch(MotionEvent.ACTION_MOVE, (float) (160 + 60 * Math.cos(a)), (float) (160 + 60 * Math.sin(a)));
        }
        touch(MotionEvent.ACTION_UP, endX, 160);
        idle();
    }

    /**
     * Down at x 100, moves at 120, 140 and 160, up at 180: five events.
     */
    private void stroke(float y) {
        touch(MotionEvent.ACTION_DOWN, 100, y);
        for (int x = 120; x <= 160; x += 20) touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, 180, y);
    }

    /** Whether the glass's white rim crosses its top at the top left (or the bottom left) corner. */
    private boolean glassAt(boolean top) {
        // r is a sixth of the larger side and the glass is inset by r / 10; for a 600 px side the
        // top centre is (110, 110) and the probe (110, 10).
        int r = Math.max(view.getWidth(), view.getHeight()) / 6;
        int centreY = top ? r + r / 10 : view.getHeight() - r - r / 10;
        return render().getPixel(r + r / 10, centreY - r) == Color.WHITE;
    }

    private int[] countColours(int... colours) {
        Bitmap shot = render();
        int[] counts = new int[colours.length];
        // Exact matches only, so anti-aliased edges of either colour are not counted.
        for (int x = 0; x < shot.getWidth(); x++)
            for (int y = 0; y < shot.getHeight(); y++)
                for (int i = 0; i < colours.length; i++) if (shot.getPixel(x, y) == colours[i]) counts[i]++;
        return counts;
    }

    private Bitmap render() {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /**
     * Depth first with the root first, so matches come in layout order, which the picker's bars
     * rely on.
     */
    private static <T> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
