/*
 * Robolectric tests that use the face gallery, a face's detail screen and the zip backup as a user
 * would. Faces are PNGs written straight into the folder that DeviceInfo.getFaceFolderPath
 * returns, each with a chosen modification time. The gallery is then paused and resumed so it
 * reads the folder again. Results are read from the grid, toasts, dialogs, started intents and the
 * shadow content resolver's recorded inserts and streams. The FileProvider cache is cleared before
 * every test so that provider URIs resolve against that test's folders.
 */
package com.misaza.cupace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.misaza.cupace.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import app.util.DeviceInfo;

import app.util.FileProviderCache;

/** The face gallery, a face's detail page and the backup, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class FaceGalleryTest {

    /** Saves a face PNG into the faces folder, modified at the given time. */
    private static File saveFace(ActivityController<?> any, String name, long modified) throws Exception {
        // The folder comes from the given activity, so faces land where the gallery reads them.
        // mkdirs does nothing harmful when the folder already exists.
        File folder = new File(DeviceInfo.getFaceFolderPath(any.get()));
        folder.mkdirs();
        File face = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time is set after the write, which would otherwise replace it. The
        // gallery's ordering test relies on these times.
        face.setLastModified(modified);
        return face;
    }

    private static ActivityController<FaceGalleryActivity> openGallery() {
        ActivityController<FaceGalleryActivity> gallery = Robolectric.buildActivity(FaceGalleryActivity.class,
                new Intent(Robolectric.setupActivity(SettingsActivity.class), FaceGalleryActivity.class)).setup();
        // Main-looper work queued during setup runs before the test looks at the screen.
        ShadowLooper.idleMainLooper();
        return gallery;
    }

    private static String title(FaceGalleryActivity gallery, int position) {
        RecyclerView grid = gallery.findViewById(R.id.rvCuts);
        // This works only for positions the RecyclerView has laid out. An unbound position gives a
        // null holder and throws here.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.textViewFaceTitle)).getText().toString();
    }

    @Before
    public void clearProviderCache() throws ReflectiveOperationException {
        FileProviderCache.clear();
    }

    @Test
    public void galleryShowsEveryFaceNewestFirst() throws Exception {
        ActivityController<FaceGalleryActivity> gallery = openGallery();
        saveFace(gallery, "face_old.png", 1_000_000L);
        saveFace(gallery, "face_new.png", 2_000_000L);
        // The faces were saved after the gallery opened, so the pause and resume cycle is what
        // makes it list them.
        gallery.pause().resume();
        ShadowLooper.idleMainLooper();

        assertEquals("Face gallery", gallery.get().getSupportActionBar().getTitle());
        assertEquals(2, ((RecyclerView) gallery.get().findViewById(R.id.rvCuts)).getAdapter().getItemCount());
        // Titles number faces from oldest to newest, while the grid shows newest first. The newer
        // file therefore sits at position 0 as "Face #1", as the path check below confirms.
        assertEquals("Face #1", title(gallery.get(), 0));
        assertEquals("Face #0", title(gallery.get(), 1));
        assertEquals(gallery.get().faces.get(0).getImagePath(), DeviceInfo.getFaceFolderPath(gallery.get()) + "/face_new.png");
    }

    @Test
    public void emptyGalleryShowsItsTextUntilFacesAreBack() throws Exception {
        ActivityController<FaceGalleryActivity> gallery = openGallery();
        View noFace = gallery.get().findViewById(R.id.textViewNoFaceGallery);
        View backup = gallery.get().findViewById(R.id.buttonBackup);
        // With no faces, the empty text shows and the backup button is hidden. Saving one face and
        // resuming swaps both.
        assertEquals(View.VISIBLE, noFace.getVisibility());
        assertEquals(View.GONE, backup.getVisibility());

        saveFace(gallery, "face.png", 1_000_000L);
        gallery.pause().resume();
        assertEquals(View.GONE, noFace.getVisibility());
        assertEquals(View.VISIBLE, backup.getVisibility());
    }

    @Test
    public void tappingAFaceOpensItAndDeleteRemovesItFromTheGallery() throws Exception {
        ActivityController<FaceGalleryActivity> gallery = openGallery();
        File face = saveFace(gallery, "face.png", 1_000_000L);
        gallery.pause().resume();
        ShadowLooper.idleMainLooper();
        ((RecyclerView) gallery.get().findViewById(R.id.rvCuts)).findViewHolderForAdapterPosition(0).itemView.performClick();

        // The detail screen is built from the intent the tap started, so it receives exactly the
        // extras the gallery sent.
        FaceGalleryDetailActivity detail = Robolectric.buildActivity(FaceGalleryDetailActivity.class,
                shadowOf(gallery.get()).getNextStartedActivity()).setup().get();
        assertEquals("Face #0", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        ImageView image = detail.findViewById(R.id.grid_item_image);
        // This polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each
        // round so the loaded image can be delivered.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50); // Glide decodes on its own threads
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(image.getDrawable());

        detail.findViewById(R.id.optionDeleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button runs the delete. Idling lets posted UI work finish before the toast
        // is read.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("The face has been deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(face.exists());
        assertTrue(detail.isFinishing());

        // The gallery lists faces again only on resume, so its list is checked after a pause and
        // resume.
        gallery.pause().resume();
        assertEquals(0, gallery.get().faces.size());
    }

    @Test
    public void deletingAFaceThatIsGoneSaysSo() throws Exception {
        ActivityController<FaceGalleryActivity> gallery = openGallery();
        // The intent names a path that was never written, so the delete finds no file and the
        // screen still finishes.
        Intent intent = new Intent().putExtra("title", "Face #0")
                .putExtra("image", DeviceInfo.getFaceFolderPath(gallery.get()) + "/gone.png");
        FaceGalleryDetailActivity detail = Robolectric.buildActivity(FaceGalleryDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.optionDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("This face no longer exists", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void backupZipsTheFacesRegistersTheZipAndOffersOpenAndShare() throws Exception {
        ActivityController<FaceGalleryActivity> gallery = openGallery();
        saveFace(gallery, "face_a.png", 1_000_000L);
        saveFace(gallery, "face_b.png", 2_000_000L);
        gallery.pause().resume();
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Insert ids start at 1, so the Downloads row the backup inserts gets the URI ending in
        // /1. The output stream registered there captures the zip bytes.
        shadowOf(gallery.get().getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(gallery.get().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), copied);
        gallery.get().findViewById(R.id.buttonBackup).performClick();
        // Three seconds of looper time cover the wait before the backup runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.tvFileName)).getText().toString();
        // The label is "File name : ", a newline, then cupace_backup_ followed by groups of 8 and
        // 6 digits and .zip.
        assertTrue(text, text.matches("File name : \ncupace_backup_\\d{8}_\\d{6}\\.zip"));
        // The part after the first newline is the file name. It must equal the DISPLAY_NAME of the
        // first MediaStore insert.
        String fullName = text.substring(text.indexOf('\n') + 1);
        assertEquals(fullName, shadowOf(gallery.get().getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // A non-empty capture shows the zip was written through the resolver to the registered
        // Downloads URI.
        assertTrue(copied.size() > 0);

        dialog.findViewById(R.id.buttonOpen).performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(gallery.get()).getNextStartedActivity().getAction());

        dialog.findViewById(R.id.buttonShare).performClick();
        // Sharing goes through a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(gallery.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.misaza.cupace.fileprovider", "content://" + uri.getAuthority());
        // The zip is read back through the app's FileProvider URI, and its first two entries must
        // both be face files.
        try (InputStream in = gallery.get().getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            assertTrue(zip.getNextEntry().getName().startsWith("face_"));
            assertTrue(zip.getNextEntry().getName().startsWith("face_"));
        }
    }

    @Test
    public void leavingDuringTheBackupWaitMakesNoBackup() throws Exception {
        ActivityController<FaceGalleryActivity> gallery = openGallery();
        saveFace(gallery, "face.png", 1_000_000L);
        gallery.pause().resume();
        gallery.get().findViewById(R.id.buttonBackup).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The gallery is torn down while the waiting dialog is still up, before the 3-second wait
        // below runs out.
        gallery.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The latest dialog is still the waiting one, so no result dialog appeared, and no
        // MediaStore insert was made.
        assertSame(waiting, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(gallery.get().getContentResolver()).getInsertStatements().isEmpty());
    }
}
