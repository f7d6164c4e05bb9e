/*
 * Shows the saved face PNG images in a grid, opens one in FaceGalleryDetailActivity on tap, and
 * zips the whole face folder into a backup file that can be opened in downloads or shared.
 * onResume rereads the folder every time the screen returns, so faces deleted in the detail screen
 * disappear, and it hides the backup button while the list is empty. onCreate must run first
 * because it finds noFaceView and backupButton and builds the adapter that those reloads use. A
 * banner and an interstitial ad load at creation. The interstitial is shown after opening a face
 * or the backup dialog and is reloaded once dismissed. Remote config decides whether the help menu
 * item shows and which page it opens.
 */
package com.misaza.cupace.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.misaza.cupace.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import adapter.FaceAdapter;
import config.ReleaseBuildCheck;
import app.helpers.AdHelper;
import model.FaceItem;
import solleto.GridSpacingItemDecoration;
import app.util.DeviceInfo;
import app.util.FileZipper;

public class FaceGalleryActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FaceAdapter faceAdapter;
    /**
     * Holds a loaded interstitial, or null while none is ready. The listener in loadInterstitialAd
     * sets and clears it, and every caller checks for null before showing it.
     */
    public InterstitialAd interstitialAd;

    /**
     * Replaced by loadFaces on each resume. The positions passed to the click handlers index into
     * this list, so it must be the same list the adapter was given.
     */
    public ArrayList<FaceItem> faces;
    /**
     * Lists the face folder, sorts the names by file modification time in ascending order, then
     * walks the array backwards so the newest PNG comes first. The number in each title is the
     * name's index in the sorted array, not its place in the result. For example, sorted names
     * a.png (oldest), notes.txt, b.png (newest) give b.png titled #2 and a.png titled #0. It also
     * toggles the empty-state text, so noFaceView must already be set.
     */
    private ArrayList<FaceItem> loadFaces() {
        // loads the saved face images
        ArrayList<FaceItem> faces = new ArrayList<>();

        File facesDirectory = new File(DeviceInfo.getFaceFolderPath(this));
        if (facesDirectory.exists()) {
            String[] realFiles = facesDirectory.list();
            // sort by date modified
            Arrays.sort(realFiles, (s1, s2) -> compareByModified(facesDirectory, s1, s2));

            // most recent files first
            for (int idx = realFiles.length - 1; idx >= 0; idx--) {
                // Matches any name containing .png. Other files are skipped, but their indices
                // still count toward the numbers in the titles.
                if (realFiles[idx].contains(".png")) {
                    String filePath = facesDirectory.getPath() + "/" + realFiles[idx];
                    FaceItem faceItem = new FaceItem(filePath, getString(R.string.face) + " #" + idx);
                    faces.add(faceItem);
                }
            }
        }

        // A missing folder and an empty one both end here with no items, and both show the
        // no-faces message.
        if (faces.size() == 0) {
            noFaceView.setVisibility(View.VISIBLE);
        } else {
            noFaceView.setVisibility(View.GONE);
        }

        return faces;
    }

    /**
     * Compares two entry names by the last-modified time of the files they name inside
     * parentDirectory, in ascending order. A file that no longer exists reports 0 from
     * lastModified and sorts first.
     */
    private static int compareByModified(File parentDirectory, Object p1, Object p2) {
        File file1 = new File(parentDirectory.getPath() + "/" + p1);
        File file2 = new File(parentDirectory.getPath() + "/" + p2);
        return Long.compare(file1.lastModified(), file2.lastModified());
    }

    /**
     * Tap handler given to FaceAdapter. It sends the tapped face's title and path as the title and
     * image extras that FaceGalleryDetailActivity reads, then shows the interstitial over it if
     * one has loaded.
     */
    private void openFaceDetail(View itemView, int position, int itemId) {
        FaceItem faceItem = faces.get(position);
        Intent intent = new Intent(FaceGalleryActivity.this, FaceGalleryDetailActivity.class);
        intent.putExtra("title", faceItem.getTitle());
        intent.putExtra("image", faceItem.getImagePath());
        startActivity(intent);

        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    private boolean onFaceLongClick(View itemView, int position, int itemId) {
        // the long click is consumed
        FaceItem faceItem = faces.get(position);
        return true;
    }

    /**
     * The same column count feeds both the layout manager and the spacing decoration, so the 18
     * spacing lines up with the columns. Items reach the adapter only through setItems in
     * onResume.
     */
    public void setupRecyclerView(){
        recyclerView = findViewById(R.id.rvCuts);
        int spanCount = calculateColumnCount(this, 90);   // Grid with columns of at least 90dp
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 18, true)); // item spacing
        faceAdapter = new FaceAdapter(this, this::openFaceDetail, this::onFaceLongClick);
        recyclerView.setAdapter(faceAdapter);
    }

    private TextView noFaceView;
    private Button backupButton;
    private CountDownTimer backupTimer;

    /**
     * Order matters here: noFaceView, backupButton and the adapter are all set before onResume
     * first calls loadFaces and setItems.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_gallery);

        // Enable back button on action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_face_gallery);
        }

        // banner and interstitial ads
        loadAds();

        // firebase remote config
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config);
        // Read once and kept in fields; onCreateOptionsMenu and onOptionsItemSelected use these
        // copies.
        showHelpButton = remoteConfig.getBoolean("show_help_button");
        helpUrl = remoteConfig.getString("help_url");

        noFaceView = findViewById(R.id.textViewNoFaceGallery);

        // backup button
        backupButton = findViewById(R.id.buttonBackup);
        backupButton.setOnClickListener(this::startBackup);

        setupRecyclerView();
    }

    /**
     * Shows a spinner that cannot be cancelled for 2.5 seconds, then dismisses it and runs
     * createBackup on the main thread. The timer is kept in backupTimer so that onDestroy can
     * cancel it.
     */
    private void startBackup(View view) {
        ProgressDialog progressDialog = new ProgressDialog(FaceGalleryActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The interval equals the duration, so only onFinish does any work.
        backupTimer = new CountDownTimer(2500, 2500) {
            // After 2.5 seconds call the actual backup function
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                progressDialog.dismiss();
                createBackup();
            }
        }.start();
    }


    /**
     * Closes the backup dialog before opening the system downloads list.
     */
    private void openDownloads(Dialog dialog, View view) {
        dialog.dismiss();
        startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
    }

    /**
     * Shares the backup's Uri, with the MIME type built from the backup extension in shareFile.
     */
    private void shareBackupFile(Dialog dialog, FileZipper.ExportFile exportFile, View view) {
        dialog.dismiss();
        shareFile(this, exportFile.uri, getString(R.string.backup_file_ext));
    }

    /**
     * Shows the file name with Open and Share actions, each of which closes the dialog first. The
     * interstitial is shown on top if one is ready.
     */
    private void showBackupDialog(FileZipper.ExportFile exportFile) {
        // backup dialog UI
        Dialog dialog = new Dialog(FaceGalleryActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_backup_file);

        Button buttonOpen = dialog.findViewById(R.id.buttonOpen);
        Button buttonShare = dialog.findViewById(R.id.buttonShare);

        TextView fileText = dialog.findViewById(R.id.tvFileName);
        fileText.setText(getString(R.string.file_name) + " : \n" + exportFile.fullName);
        buttonOpen.setOnClickListener(view -> {
            openDownloads(dialog, view);
        });
        buttonShare.setOnClickListener(view -> {
            shareBackupFile(dialog, exportFile, view);
        });

        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Sets the dialog to 90% of the screen width and wraps its height, so a 1080 px screen
        // gives a 972 px wide dialog.
        int width = Math.round(metrics.widthPixels * 0.9F);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);

        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * Zips the face folder using the backup prefix and extension, then passes the result's file,
     * names, MIME type and size in KB to DeviceInfo.registerExport. The dialog appears only if
     * both steps finish without an IOException.
     */
    private void createBackup() {
        // If zipping or registering the export fails, a toast is shown instead of the dialog.
        try {
            FileZipper.ExportFile exportFile = FileZipper.zipFile(
                this,
                DeviceInfo.getFaceFolderPath(this),
                getString(R.string.backup_file_prefix),
                getString(R.string.backup_file_ext),
                true
        );

            DeviceInfo.registerExport(
                    this,
                    exportFile.file,
                    exportFile.fullName,
                    exportFile.fileName,
                    exportFile.mimeType,
                    exportFile.getSizeKb()
            );

            showBackupDialog(exportFile);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.general_failed_message), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Adds an adaptive banner to the bottom container and starts loading the first interstitial.
     * Release builds use the face-gallery ad unit IDs, and other builds use the tester IDs.
     */
    private void loadAds() {
        // banner at the bottom
        RelativeLayout layoutContainer = findViewById(R.id.relativeLayoutAdContent);
        AdView adView = new AdView(this);

        AdSize adSize = AdHelper.Companion.getAdaptiveBannerSize(this);
        // Throws here if AdHelper returns no size, before the view is configured or added.
        Objects.requireNonNull(adSize);
        adView.setAdSize(adSize);

        if (ReleaseBuildCheck.isRelease()) {
            adView.setAdUnitId(getString(R.string.banner_face_gallery_unit_id));
        } else {
            adView.setAdUnitId(getString(R.string.tester_banner_unit_id));
        }

        layoutContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // interstitial
        String interstitialUnitId = getString(ReleaseBuildCheck.isRelease() ? R.string.interstitial_face_gallery_unit_id : R.string.tester_interstitial_unit_id);
        loadInterstitialAd(interstitialUnitId);
    }

    /**
     * Requests one interstitial through AdHelper and ties its callbacks to interstitialAd: the
     * field is set when an ad loads and cleared on dismissal or any failure. Only dismissal
     * requests a new ad with the same unit ID, so a failed load or show leaves the field null.
     */
    private void loadInterstitialAd(String adUnitId) {
        AdHelper.InterstitialListener interstitialListener = new AdHelper.InterstitialListener() {
            @Override
            public void onAdShown() {}
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                FaceGalleryActivity.this.interstitialAd = interstitialAd;
            }
            @Override
            public void onAdDismissed() {
                // load the next interstitial ad
                FaceGalleryActivity.this.interstitialAd = null;
                loadInterstitialAd(adUnitId);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                FaceGalleryActivity.this.interstitialAd = null;
            }
            @Override
            public void onAdFailedToShow(AdError adError) {
                FaceGalleryActivity.this.interstitialAd = null;
            }

        };
        AdHelper adHelper = new AdHelper();
        adHelper.loadInterstitial(this, adUnitId, interstitialListener);
    }

    // handle help menu
    private boolean showHelpButton;
    private String helpUrl;

    /**
     * Hides the help item when remote config turns it off. requireNonNull throws if the menu
     * resource has no R.id.help.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_face_gallery, menu);

        // hide help menu
        if (!showHelpButton) {
            MenuItem helpItem = menu.findItem(R.id.help);
            Objects.requireNonNull(helpItem).setVisible(false);
        }

        return true;
    }

    /**
     * The up arrow finishes the activity, and help opens helpUrl under the help title. Any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Handle action bar item clicks
            finish();
            return true;
        } else if (item.getItemId() == R.id.help) {
            // Handle the Help menu item click event
            DeviceInfo.openWebPage(this, getString(R.string.help), helpUrl);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling keeps onFinish from dismissing a dialog and building a backup after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        // A backup still waiting is dropped with the screen.
        if (backupTimer != null) backupTimer.cancel();
        super.onDestroy();
    }

    /**
     * Runs after onCreate and again whenever the screen returns, rereading the folder so added or
     * deleted faces show. The backup button is hidden while there is nothing to back up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        faces = loadFaces();

        // update RecyclerView adapter
        faceAdapter.setItems(faces);

        if (faces.size() == 0) {
            backupButton.setVisibility(View.GONE);
        } else {
            backupButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the Uri through a chooser and grants the receiver read permission. The MIME type is
     * application/ plus the extension with its dots removed, so .bak gives application/bak. If no
     * app can handle it, a toast is shown.
     */
    private void shareFile(Context context, Uri uri, String extension) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("application/" + extension.replace(".", ""));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, "Share Backup File using"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Failed, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts the screen width from pixels to dp and truncates the division. For example, 1080 px
     * at density 2.625 is about 411 dp, and 411 / 90 gives 4 columns. A screen narrower than one
     * column gives 0.
     */
    public int calculateColumnCount(Context context, int columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (screenWidthDp / columnWidthDp);
    }
}
