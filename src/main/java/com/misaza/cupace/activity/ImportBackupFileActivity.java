/*
 * Restores faces from a backup file that another app hands over. If the EXTRA_STREAM extra holds a
 * Uri, the import starts at once. Otherwise the user confirms, a permission check runs through
 * PermissionUtils, and the intent's data Uri is used. A background task checks the file name's
 * extension and unzips the file into the face folder. Success opens the main screen with the face
 * gallery on top and closes this one; failure shows an error dialog whose OK button also closes
 * it.
 */
package com.misaza.cupace.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.misaza.cupace.R;

import app.helpers.PermissionUtils;
import app.util.DeviceInfo;
import app.util.FileZipper;

public class ImportBackupFileActivity extends AppCompatActivity {

    /**
     * Created in onCreate before any import can start, then shown while the task runs and
     * dismissed when it ends or when an error appears.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_backup_file);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_importing_backup_file));

        // Check for File URI
        Intent intent = getIntent();
        // When this extra is absent, the Uri is read later from getIntent().getData(), after the
        // user confirms.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null) {
            startImport(uri);
        } else {
            showImportConfirmDialog();
        }
    }

    /**
     * Request code 7 must match the check in onRequestPermissionsResult. If checkOrRequest returns
     * true, the import starts now; otherwise it waits for that callback with the same code.
     */
    private void onImportConfirmed(DialogInterface dialog, int buttonId) {
        dialog.dismiss();
        int requestCode = 7;
        if (PermissionUtils.GrantResultChecker.checkOrRequest(ImportBackupFileActivity.this, requestCode)) {
            startImport(getIntent().getData());
        }
    }

    /**
     * Cancelling leaves the activity without importing anything.
     */
    private void onImportCancelled(DialogInterface dialog, int buttonId) {
        dialog.cancel();
        finish();
    }

    private void onInvalidFileOk(DialogInterface dialog, int buttonId) {
        dialog.cancel();
        finish();
    }

    private void showImportConfirmDialog() {
        DialogInterface.OnClickListener dialogListener = this::onImportConfirmed;
        DialogInterface.OnClickListener dialogCancelListener = this::onImportCancelled;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_to_import_backup_file)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_yes), dialogListener)
                .setNegativeButton(getString(R.string.dialog_cancel), dialogCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hides the spinner first, then shows a message that cannot be cancelled, whose only button
     * closes the activity.
     */
    private void showError(String message) {
        DialogInterface.OnClickListener dialogListener = this::onInvalidFileOk;
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), dialogListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startImport(Uri uri) {
        // An AsyncTask can run only once, so every import builds a new task.
        new BackupRestoreTask().execute(uri);
        progressDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length == 0) return;

        boolean allGranted = PermissionUtils.GrantResultChecker.allGranted(grantResults);

        if (allGranted) {
            Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
            if (requestCode == 7) {
                startImport(getIntent().getData());
            }
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();

            // close this activity
            finish();
        }
    }

    // Restore Backup
    class BackupRestoreTask extends AsyncTask<Uri, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        /**
         * Runs off the main thread: it waits one second, then checks and unzips the first Uri, and
         * the Boolean goes to onPostExecute. An interrupt only cuts the wait short.
         */
        @Override
        protected Boolean doInBackground(Uri... uri) {
            // short pause before restoring
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return isValidBackupFile(uri[0]);
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            if (progressDialog.isShowing()) progressDialog.dismiss();

            if (restored) {
                Toast.makeText(ImportBackupFileActivity.this, R.string.notice_restore_backup_file_success, Toast.LENGTH_SHORT).show();

                // Open the face gallery with MainActivity below it
                Intent mainActivityIntent = new Intent(ImportBackupFileActivity.this, MainActivity.class);
                Intent faceGalleryActivityIntent = new Intent(ImportBackupFileActivity.this, FaceGalleryActivity.class);
                // Both activities start in one call with MainActivity underneath, so pressing back
                // from the gallery lands on the main screen.
                startActivities(new Intent[] { mainActivityIntent, faceGalleryActivityIntent });

                // Close this activity
                finish();
            } else {
                showError(getString(R.string.invalid_backup_file));
            }
        }

        /**
         * Returns false without touching any files if the Uri is null or the name does not end in
         * the backup extension, compared ignoring case, so FILE.BAK matches .bak. Otherwise it
         * unzips into the face folder and returns the unzip result.
         */
        private boolean isValidBackupFile(Uri uri) {
            // invalid Uri
            if (uri == null) return false;

            // invalid extension
            String fileName = getFileName(uri);
            if (!fileName.toLowerCase().endsWith(getString(R.string.backup_file_ext).toLowerCase())) {
                return false;
            }

            // Unzip
            return FileZipper.unzip(
                    ImportBackupFileActivity.this,
                    uri,
                    DeviceInfo.getFaceFolderPath(ImportBackupFileActivity.this)
            );
        }
    }

    // file names
    public String getFileName(Uri uri) {
        String result = null;
        // For content Uris, the provider's DISPLAY_NAME is used, and the cursor is closed in
        // finally even if reading fails.
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // If no display name was found, or the scheme is not content, the last path segment is
        // used, so /Download/faces.bak gives faces.bak.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
}
