/*
 * Runs the home screen, which sends taps on the cut, paste and gallery buttons to their screens
 * after a permission check and a one-time background folder move. A tap goes from onClick to
 * launchCutFace, launchPasteFace or openFaceGallery. Paste and gallery first require a saved face,
 * and each of the three then calls ensurePermission. If a permission request or the PrepareTask
 * move is still running, the chosen FaceAction is kept and later replayed by
 * onRequestPermissionsResult or onTaskFinished. The activity also shows first-run tutorials,
 * starts a flexible Play in-app update, starts ads once personalized consent is given, and
 * reapplies menu labels when the system locale changes.
 */
package com.misaza.cupace.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.misaza.cupace.R;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ads.ExitAppDialog;

import config.ReleaseBuildCheck;

import app.helpers.Analytics;
import app.helpers.PermissionUtils;

import app.util.ConsentHelper;
import app.util.DeviceInfo;
import app.util.LocaleHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code passed to PermissionUtils; onRequestPermissionsResult replays pendingAction
     * only when the answer carries this code.
     */
    private static final int REQUEST_PERMISSION_CODE = 5;
    /**
     * Request code handed to startUpdateFlowForResult when the flexible update flow starts.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 6;

    private ImageView logoView;
    private ImageButton cutButton;
    private ImageButton pasteButton;
    private ImageButton galleryButton;

    private TextView cutLabel;
    private TextView pasteLabel;
    private TextView galleryLabel;

    /**
     * Locale string taken in onCreate; onResume compares it with the current default, e.g. en_US
     * against de_DE, to detect a language change and reapply the locale.
     */
    private String currentLocale;
    /**
     * Last action that went through ensurePermission; it is saved in onSaveInstanceState so a
     * permission answer can still resume it after recreation.
     */
    private FaceAction pendingAction;

    /**
     * Only one preparation task is tracked; runPreparation cancels the previous one before
     * starting another.
     */
    private PrepareTask preparationTask;
    /**
     * True from PrepareTask.onPreExecute until onTaskFinished; while it is set, onClick ignores
     * every tap.
     */
    private boolean busy;

    private AppUpdateManager updateManager;
    /**
     * Held as a single instance so the listener registered in startUpdateFlow is the same one
     * unregistered in showUpdateSnackbar and onStop.
     */
    private final InstallStateUpdatedListener installListener =
            this::onInstallStateChanged;

    private boolean showHelpButton;
    private String helpUrl;

    /**
     * Makes MobileAds.initialize run at most once even if consent callbacks repeat; getAndSet does
     * the check and the set in one atomic step.
     */
    private final AtomicBoolean adsStarted = new AtomicBoolean(false);

    /**
     * Moves the cut-object folder off the main thread behind a progress dialog the user cannot
     * dismiss. When the move ends, it replays the FaceAction that triggered it, unless the task
     * was cancelled.
     */
    private static final class PrepareTask extends AsyncTask<Void, Void, Void> {

        /**
         * Weak reference so that a running task does not keep the activity in memory.
         */
        private final WeakReference<MainActivity> activityRef;
        private final FaceAction action;
        ProgressDialog progressDialog;

        PrepareTask(MainActivity activity, FaceAction action) {
            activityRef = new WeakReference<>(activity);
            this.action = action;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DeviceInfo.moveCutObjectDir(activityRef.get());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Normal completion: passing false lets onTaskFinished replay the pending action.
            onTaskFinished(activityRef.get(), false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation shares the cleanup path, but passing true skips the replay.
            onTaskFinished(activityRef.get(), true);
        }

        /**
         * Clears busy, dismisses the dialog and re-enables the three menu buttons before
         * replaying. The replayed launch method then runs its hint and permission checks again,
         * this time without the busy guard blocking it.
         */
        private void onTaskFinished(MainActivity activity, boolean cancelled) {
            activityRef.get().busy = false;

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            activityRef.get().cutButton.setEnabled(true);
            activityRef.get().galleryButton.setEnabled(true);
            activityRef.get().pasteButton.setEnabled(true);

            // Resume the action that triggered the preparation
            switch (action) {
                case CUT:
                    if (!cancelled) activity.launchCutFace();
                    break;
                case PASTE:
                    if (!cancelled) activity.launchPasteFace();
                    break;
                case GALLERY:
                    if (!cancelled) activity.openFaceGallery();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog ignores back presses and outside touches, so it stays up until
            // onTaskFinished dismisses it.
            progressDialog = new ProgressDialog(
                    activityRef.get(), R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(activityRef.get().getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Buttons are disabled and busy is set before doInBackground starts, so a second tap
            // cannot queue another task.
            activityRef.get().cutButton.setEnabled(false);
            activityRef.get().galleryButton.setEnabled(false);
            activityRef.get().pasteButton.setEnabled(false);

            activityRef.get().busy = true;
        }
    }


    /**
     * Ads start only when consent allows personalized ads; otherwise this callback does nothing.
     */
    private void onConsentChanged(boolean personalized) {
        if (!personalized) return;
        initAds();
    }

    /**
     * Uses cutLauncher instead of startActivity so onCutActivityResult can react to a successful
     * cut.
     */
    private void launchCutFace() {
        if (!ensurePermission(FaceAction.CUT)) return;
        cutLauncher.launch(new Intent(this, PreCutFaceActivity.class));
    }

    /**
     * Paste needs at least one saved face; without one, the hint points the user to the cut button
     * instead.
     */
    private void launchPasteFace() {
        if (showNoCroppedFaceHint()) return;
        if (!ensurePermission(FaceAction.PASTE)) return;
        startActivity(new Intent(this, PrePasteFaceActivity.class));
    }

    private void openFaceGallery() {
        if (showNoCroppedFaceHint()) return;
        if (!ensurePermission(FaceAction.GALLERY)) return;
        Analytics.logEvent(this, "galleryface_open");
        startActivity(new Intent(this, FaceGalleryActivity.class));
    }

    private void openSettings() {
        Analytics.logEvent(this, "settings_open");
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Asks for update availability once per creation; onAppUpdateInfo decides whether to start the
     * flexible flow.
     */
    private void initUpdateManager() {
        updateManager = AppUpdateManagerFactory.create(this);
        updateManager.getAppUpdateInfo().addOnSuccessListener(this::onAppUpdateInfo);
    }

    private void initAds() {
        if (adsStarted.getAndSet(true)) return;

        MobileAds.initialize(this, MainActivity::onAdsInitialized);
        Log.d("Main", "Mobile Ads Initialized");
    }

    /**
     * Becomes true only when showMenuTutorial's sequence finishes.
     */
    private boolean isTutorialShown() {
        return DeviceInfo.getBoolean(this, "MAIN_TUTORIAL", false);
    }

    /**
     * Counts names containing .png in the face folder. A missing folder gives 0 and any exception
     * gives 99, so on errors callers behave as if faces exist.
     */
    private int countSavedFaces() {
        try {
            File faceFolder = new File(DeviceInfo.getFaceFolderPath(this));

            if (!faceFolder.exists()) return 0;

            // Unreadable folder: assume faces exist
            String[] faces = faceFolder.list();
            if (faces == null) return 99;

            int counter = 0;
            // Example: the files a.png, b.jpg and c.png.bak give 2, because contains matches .png
            // anywhere in a name.
            for (int i = faces.length - 1; i >= 0; --i) {
                if (faces[i].contains(".png"))
                    ++counter;
            }

            return counter;
        } catch (Exception e) {
            return 99;
        }
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Only wired in non-release builds; it resets ad consent so the consent form can be tested
     * again.
     */
    private void onLogoClick(View view) {
        if (!ReleaseBuildCheck.isRelease()) {
            ConsentHelper.resetConsent(this);
        }
    }

    /**
     * Runs on every resume, so a download that finished while the app was in the background still
     * prompts a restart.
     */
    private void onUpdateInfoUpdated(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) showUpdateSnackbar();
    }

    private void onInstallStateChanged(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }

    /**
     * Starts only a flexible update, and only when one is available and that type is allowed; the
     * download then runs in the background and installListener reports its state.
     */
    private void onAppUpdateInfo(AppUpdateInfo updateInfo) {
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
            try {
                startUpdateFlow(updateManager, updateInfo, AppUpdateType.FLEXIBLE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
    }

    /**
     * Installs the downloaded update; it is the snackbar's restart action.
     */
    private void completeUpdate(View view) {
        updateManager.completeUpdate();
    }

    /**
     * Offers a restart to finish the update, then stops listening, because DOWNLOADED is the state
     * this listener waits for; any error while unregistering is ignored.
     */
    private void showUpdateSnackbar() {
        Snackbar.make(
                findViewById(R.id.mainLayout),
                R.string.notice_update_completed,
                Snackbar.LENGTH_LONG)
                .setAction(R.string.restart, this::completeUpdate)
                .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                .show();

        try { updateManager.unregisterListener(installListener); } catch (Exception e) { }
    }

    private void setupLogoClick() {
        if (!ReleaseBuildCheck.isRelease()) {
            logoView.setOnClickListener(this::onLogoClick);
        }
    }

    /**
     * Returns false when at least one png face exists. Otherwise it highlights the cut button and
     * returns true so the caller stops; tapping the highlight clicks cut.
     */
    private boolean showNoCroppedFaceHint() {
        if (countSavedFaces() > 0) return false;

        TapTargetView.showFor(
                this,
                TapTarget.forView(
                        cutButton,
                        getString(R.string.notice_no_cropped_face),
                        getString(R.string.notice_use_this_menu_to_crop))
                        .cancelable(true)
                        .descriptionTextColorInt(Color.WHITE)
                        .drawShadow(true)
                        .tintTarget(false)
                        .outerCircleAlpha(0.6f)
                        .dimColor(android.R.color.transparent)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                        .targetRadius(70),
                new TapTargetView.Listener() {
                    @Override
                    public void onOuterCircleClick(TapTargetView view) {
                        super.onOuterCircleClick(view);
                        view.dismiss(true);
                    }
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        cutButton.performClick();
                    }
                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean flag) { }
                });

        return true;
    }

    /**
     * First step of the first-run tutorial: a highlight on the logo that cannot be cancelled, and
     * tapping it continues to showMenuTutorial.
     */
    private void showCutTutorial() {
        Resources resources = getResources();
        String message = resources.getString(
                R.string.welcome_to_cupace);

        TapTargetView.showFor(
                this,
                TapTarget.forView(logoView, message)
                        .cancelable(false)
                        .drawShadow(true)
                        .outerCircleAlpha(0.6f)
                        .dimColor(android.R.color.transparent)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                        .targetRadius(90),
                new TapTargetView.Listener() {
                    @Override
                    public void onOuterCircleClick(TapTargetView view) {
                        super.onOuterCircleClick(view);
                    }
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        showMenuTutorial();
                    }
                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean flag) { }
                });
    }

    /**
     * Highlights cut, paste and gallery in that order. Only onSequenceFinish stores MAIN_TUTORIAL,
     * so an unfinished sequence shows again the next time the activity is created.
     */
    private void showMenuTutorial() {
        new TapTargetSequence(this).targets(
                TapTarget.forView(cutButton, getString(R.string.tut_main1_use_this_to_crop))
                        .cancelable(false)
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                        .tintTarget(false)
                        .targetRadius(90)
                        .id(0),
                TapTarget.forView(pasteButton, getString(R.string.tut_main2_use_this_to_paste))
                        .cancelable(false)
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                        .tintTarget(false)
                        .targetRadius(90)
                        .id(1),
                TapTarget.forView(galleryButton, getString(R.string.tut_main3_see_gallery_face))
                        .cancelable(false)
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                        .tintTarget(false)
                        .targetRadius(90)
                        .id(2))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget target) { }

                    @Override
                    public void onSequenceFinish() {
                        DeviceInfo.putBoolean(MainActivity.this, "MAIN_TUTORIAL", true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean flag) { }
                })
                .start();
    }

    /**
     * Back does not finish the activity directly; it opens the exit dialog with a native ad unit,
     * using the test unit in non-release builds.
     */
    @Override
    public void onBackPressed() {
        final String unitId = getString(
                ReleaseBuildCheck.isRelease() ?
                        R.string.native_exit_app_unit_id :
                        R.string.tester_native_unit_id);

        ExitAppDialog.Companion.show(this, unitId);
    }

    /**
     * Shows the paste tutorial only after a successful cut that leaves exactly one saved face. For
     * example, a cut that brings the count to 2 shows nothing.
     */
    private void onCutActivityResult(ActivityResult result) {
        if (result.getResultCode() !=
                RESULT_OK || countSavedFaces() != 1) {
            return;
        }

        showPasteTutorial();
    }

    /**
     * Tapping the highlighted paste button performs a real click, which continues into
     * launchPasteFace.
     */
    private void showPasteTutorial() {
        TapTargetView.showFor(
                this,
                TapTarget.forView(pasteButton, getString(R.string.now_choose_paste_face))
                        .cancelable(false)
                        .drawShadow(true)
                        .outerCircleAlpha(0.6f)
                        .tintTarget(false)
                        .dimColor(android.R.color.transparent)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                        .targetRadius(70),
                new TapTargetView.Listener() {
                    @Override
                    public void onOuterCircleClick(TapTargetView view) { super.onOuterCircleClick(view); }
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        pasteButton.performClick();
                    }
                    @Override
                    public void onTargetDismissed(TapTargetView view, boolean flag) { }
                });
    }

    /**
     * Registered in onCreate, before the activity starts, so launchCutFace can use it.
     */
    ActivityResultLauncher<Intent> cutLauncher;

    /**
     * Returns true only when permission is already granted and no preparation task was started.
     * False means the caller must stop, and the action resumes later from
     * onRequestPermissionsResult or PrepareTask.
     */
    private boolean ensurePermission(FaceAction action) {
        pendingAction = action;
        if (!PermissionUtils.GrantResultChecker.checkOrRequest(
                this,
                REQUEST_PERMISSION_CODE)) return false;

        return !runPreparation(action);
    }

    // Moves cut objects to the new folder once before the first action
    private boolean runPreparation(FaceAction action) {
        // Once this preference is true, the move is skipped and the action goes ahead immediately.
        if (DeviceInfo.getBoolean(
                this,
                "MOVE_CUT_OBJECT_DIR_ANDROID_Q",
                false))
            return false;

        // The old task is cancelled first; its cancel path re-enables the buttons without
        // replaying its own action.
        if (preparationTask != null)
            preparationTask.cancel(true);

        preparationTask = new PrepareTask(this, action);
        preparationTask.execute();

        return true;
    }

    /**
     * Set again on every resume so the labels follow a locale reapplied in onResume.
     */
    private void applyMenuLabels() {
        cutLabel.setText(R.string.main_menu_cut_face);
        galleryLabel.setText(R.string.main_menu_face_gallery);
        pasteLabel.setText(R.string.main_menu_paste_face);
    }

    private void startUpdateFlow(AppUpdateManager manager, AppUpdateInfo info, int updateType)
            throws IntentSender.SendIntentException {
        // The listener is registered after the flow starts so that InstallStatus.DOWNLOADED shows
        // the restart snackbar.
        manager.startUpdateFlowForResult(info, updateType, this, APP_UPDATE_REQUEST_CODE);

        if (installListener != null)
            manager.registerListener(installListener);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        // A permission answer can arrive after the activity is recreated, e.g. on rotation.
        if (saved != null) pendingAction = (FaceAction) saved.getSerializable("pendingAction");

        Analytics.logEvent(this, "mainscreen_begin");
        // The consent callback may start ads through onConsentChanged.
        ConsentHelper.showConsentForm(this, this::onConsentChanged);

        currentLocale = Locale.getDefault().toString();
        logoView = findViewById(R.id.imageViewMainLogo);

        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaultsAsync(R.xml.remote_config);
        showHelpButton = config.getBoolean("show_help_button");
        helpUrl = config.getString("help_url");

        cutLabel = findViewById(R.id.textViewCut);
        galleryLabel = findViewById(R.id.textViewGallery);
        pasteLabel = findViewById(R.id.textViewPaste);

        cutButton = findViewById(R.id.imageButtonCutFace);
        galleryButton = findViewById(R.id.imageButtonGalleryFace);
        pasteButton = findViewById(R.id.imageButtonPasteFace);


        ImageButton settingButton = findViewById(R.id.imageButtonSetting);
        final ImageButton helpButton = findViewById(R.id.imageButtonHelp);
        // The help button is hidden unless the remote flag is on, but it keeps its click listener
        // either way.
        if (!showHelpButton) helpButton.setVisibility(View.GONE);

        cutButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        cutLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onCutActivityResult);

        // The tutorial chain starts only while the MAIN_TUTORIAL preference is unset.
        initUpdateManager();
        if (!isTutorialShown()) {
            showCutTutorial();
        }

        setupLogoClick();
    }

    @Override
    public void onClick(View view) {
        // Every menu tap is ignored while PrepareTask runs, including settings and help.
        if (busy) return;

        int clickedViewId = view.getId();
        if (clickedViewId == R.id.imageButtonCutFace)
            launchCutFace();
        else if (clickedViewId == R.id.imageButtonGalleryFace)
            openFaceGallery();
        else if (clickedViewId == R.id.imageButtonPasteFace)
            launchPasteFace();
        else if (clickedViewId == R.id.imageButtonSetting)
            openSettings();
        else if (clickedViewId == R.id.imageButtonHelp)
            DeviceInfo.openWebPage(
                    this,
                    getString(R.string.help),
                    helpUrl);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocaleHelper.syncSystemLanguage(this);
        Analytics.logResume(this);

        String language = Locale.getDefault().toString();

        // On a locale change, currentLocale is refreshed before applyLocale so each change is
        // handled once.
        if (!currentLocale.equals(language)) {
            currentLocale = Locale.getDefault().toString();
            LocaleHelper.applyLocale(this);
        }

        applyMenuLabels();

        // Checks on each resume whether a flexible update has finished downloading.
        if (updateManager != null)
            updateManager.getAppUpdateInfo()
                    .addOnSuccessListener(this::onUpdateInfoUpdated);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted; nothing is replayed.
        if (grantResults.length == 0) return;

        if (PermissionUtils.GrantResultChecker.allGranted(grantResults)) {
            Analytics.logEvent(this, "permission_granted");

            Toast.makeText(
                    this,
                    R.string.permission_granted,
                    Toast.LENGTH_SHORT).show();

            // Replays pendingAction through its launch method, which runs the face hint and the
            // preparation step again.
            if (requestCode == REQUEST_PERMISSION_CODE)
                switch (pendingAction) {
                    case CUT: launchCutFace(); break;
                    case PASTE: launchPasteFace(); break;
                    case GALLERY: openFaceGallery(); break;
                    default: break;
                }
        } else {
            // On denial pendingAction is kept; the next menu tap overwrites it.
            Analytics.logEvent(this, "permission_denied");
            Toast.makeText(
                    this,
                    R.string.permission_denied,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps pendingAction across recreation; onCreate restores it.
        outState.putSerializable("pendingAction", pendingAction);
    }

    @Override
    protected void onStop() {
        // Stops update-state callbacks while the activity is not visible; any exception is ignored
        // so the stop continues.
        try {
            if (updateManager != null)
                updateManager.unregisterListener(installListener);
        } catch (Exception e) {}

        super.onStop();
    }

    /**
     * Menu actions that can wait out a permission request or the preparation task; an enum, so it
     * can be put in the saved-state bundle as a Serializable.
     */
    public static enum FaceAction {
        CUT, PASTE, GALLERY
    }
}
