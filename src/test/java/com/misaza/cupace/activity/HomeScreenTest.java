/*
 * Robolectric tests of app start-up, the home screen's buttons and permission flow, the cut flow
 * through PreCutFaceActivity and the cropper hub, and restoring a backup zip. Before MainActivity
 * starts, tests set DeviceInfo flags (MAIN_TUTORIAL and MOVE_CUT_OBJECT_DIR_ANDROID_Q) to choose
 * which first-run steps happen. Outcomes are read from started intents, requested permissions,
 * toasts, dialogs and files in the faces folder. Asynchronous work is awaited with a polling
 * helper that idles the main looper between short sleeps, then asserts the condition.
 */
package com.misaza.cupace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.misaza.cupace.R;
import com.misaza.lib.cropperhub.CropperHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.DeviceInfo;

/** The start, the home screen and its flows, and the restore screen, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the folder where cut, moved and restored faces are expected. It is resolved once per
     * test instance.
     */
    private final File faces = new File(DeviceInfo.getFaceFolderPath(app));

    /**
     * This tries up to 500 rounds of idling plus a 10 ms sleep (about 5 seconds), then asserts the
     * condition so that a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only the decor view's direct children are checked for a TapTargetView.
     */
    private static boolean showsTapTarget(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) return true;
        }
        return false;
    }

    private void saveFace(File folder, String name) throws Exception {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private MainActivity home() {
        // MAIN_TUTORIAL is set before start. Without it, as in homeScreenBehindTheCheck, a tap
        // target shows on the first launch.
        DeviceInfo.putBoolean(app, "MAIN_TUTORIAL", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheApplicationAndItsLauncherAsTheHostDoes() {
        assertTrue(app instanceof RootApplication);
        // The notification channel, named by its string resource id, must already exist once the
        // application has started.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.general_notification_channel_id)));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // This writes ScreenDump's text for the splash screen to standard output. Nothing is
        // asserted on it.
        System.out.println(ScreenDump.of(splash));
        // The package check closes the splash screen unless the running package is the one it names.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void homeScreenBehindTheCheck() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(ScreenDump.of(main));
        // First run: the tutorial points at the logo.
        assertTrue(showsTapTarget(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageButtonHelp).getVisibility());
    }

    @Test
    public void firstCutMovesTheOldFacesOnceThenCutsThroughTheHub() throws Exception {
        // Granting READ_MEDIA_IMAGES up front means the first cut does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // This old face sits in the app-named folder on external storage. The one-time move must
        // carry it into the faces folder.
        saveFace(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)), "old.png");
        MainActivity main = home();

        main.findViewById(R.id.imageButtonCutFace).performClick();
        // Both the saved move flag and the cut screen request are awaited, because they complete
        // asynchronously after the click.
        waitFor(() -> DeviceInfo.getBoolean(app, "MOVE_CUT_OBJECT_DIR_ANDROID_Q", false)
                && shadowOf(main).peekNextStartedActivityForResult() != null);
        assertTrue(new File(faces, "old.png").exists());

        ShadowActivity.IntentForResult cut = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PreCutFaceActivity.class.getName(), cut.intent.getComponent().getClassName());
        PreCutFaceActivity preCut = Robolectric.buildActivity(PreCutFaceActivity.class, cut.intent).setup().get();
        Intent hubIntent = shadowOf(preCut).getNextStartedActivityForResult().intent;
        assertEquals(CropperHubActivity.class.getName(), hubIntent.getComponent().getClassName());

        File cutFile = new File(faces, "face1.png");
        saveFace(faces, cutFile.getName());
        // The hub's result is fed back as a successful crop of the file just written.
        // PreCutFaceActivity must then toast, set RESULT_OK and finish.
        shadowOf(preCut).receiveResult(hubIntent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_IMAGE_FILE", cutFile).putExtra("RESULT_CROP_IMAGE_TYPE", 3));
        assertEquals(app.getString(R.string.notice_success_save_cutted_face), ShadowToast.getTextOfLatestToast());
        assertTrue(preCut.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preCut).getResultCode());

        // Later actions go straight on, with no second move.
        main.findViewById(R.id.imageButtonGalleryFace).performClick();
        assertEquals(FaceGalleryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pasteWithNoFacePointsAtCutAndADeniedPermissionStopsTheAction() {
        MainActivity main = home();
        main.findViewById(R.id.imageButtonPasteFace).performClick();
        // With no faces yet, paste shows a tap target and starts no activity.
        assertTrue(showsTapTarget(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the move already marked as done, the cut button goes straight to asking for
        // permission.
        DeviceInfo.putBoolean(app, "MOVE_CUT_OBJECT_DIR_ANDROID_Q", true);
        main.findViewById(R.id.imageButtonCutFace).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Robolectric records the permission prompt as an activity started for result. Taking it
        // off the queue leaves the later null check to cover only the cut screen.
        shadowOf(main).getNextStartedActivityForResult(); // the permission question itself
        // Denying the permission shows the permission_denied toast and starts nothing.
        main.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aPermissionGrantedAfterRotationResumesTheAction() {
        DeviceInfo.putBoolean(app, "MAIN_TUTORIAL", true);
        DeviceInfo.putBoolean(app, "MOVE_CUT_OBJECT_DIR_ANDROID_Q", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.imageButtonCutFace).performClick();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // recreate destroys and rebuilds the activity as a rotation does. The permission result
        // goes to the new instance, which must still carry out the cut it was asked for before.
        MainActivity main = controller.recreate().get();
        // The grant is also recorded on the application, so a permission check made by the new
        // instance passes too.
        shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PreCutFaceActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aSharedImageIsCutThenTheHomeScreenOpens() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(faces, "shared.png")));
        // The manifest must route an image ACTION_SEND to PreCutFaceActivity.
        assertEquals(PreCutFaceActivity.class.getName(),
                app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        // The shared file is never written. The URI alone is enough to reach the hub request.
        PreCutFaceActivity preCut = Robolectric.buildActivity(PreCutFaceActivity.class, share).setup().get();
        Intent hubIntent = shadowOf(preCut).getNextStartedActivityForResult().intent;
        shadowOf(preCut).receiveResult(hubIntent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_IMAGE_FILE", new File(faces, "face.png")));
        // When the cut began from a share, a successful cut opens MainActivity and finishes.
        Intent home = shadowOf(preCut).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(preCut.isFinishing());
    }

    @Test
    public void backAsksAndConfirmingClosesTheApp() {
        MainActivity main = home();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the app open. A second back press followed by the positive
        // button finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void restoreUnzipsTheFacesAndOpensTheGalleryOrRefusesAFileThatIsNoBackup() throws Exception {
        // The backup is named with the backup_file_ext resource and holds a single PNG entry.
        File backup = new File(app.getCacheDir(), "faces" + app.getString(R.string.backup_file_ext));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            zip.putNextEntry(new ZipEntry("kept.png"));
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        Intent open = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backup));
        ImportBackupFileActivity restore = Robolectric.buildActivity(ImportBackupFileActivity.class, open).setup().get();
        // The restore screen finishing marks the end of its asynchronous unzip.
        waitFor(restore::isFinishing);
        assertTrue(new File(faces, "kept.png").exists());
        assertEquals(app.getString(R.string.notice_restore_backup_file_success), ShadowToast.getTextOfLatestToast());
        assertEquals(FaceGalleryActivity.class.getName(),
                shadowOf(restore).getNextStartedActivity().getComponent().getClassName());

        File notes = new File(app.getCacheDir(), "notes.txt");
        // This empty file has no MIME type, so restoring it must bring up an AlertDialog with
        // invalid_backup_file while the screen stays open.
        new FileOutputStream(notes).close();
        ImportBackupFileActivity refused = Robolectric.buildActivity(ImportBackupFileActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes))).setup().get();
        // This waits for the refusal dialog, not for the activity to finish.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.invalid_backup_file), message.getText().toString());
        assertFalse(refused.isFinishing());
    }
}
