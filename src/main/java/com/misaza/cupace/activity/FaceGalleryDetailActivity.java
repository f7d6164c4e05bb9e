/*
 * Shows one saved face at full size with its title, both taken from the title and image extras set
 * by FaceGalleryActivity. The user can delete the file after a yes/no confirmation. The image
 * loads through Glide with both its memory and disk caches bypassed, so the file currently on disk
 * is what appears. Deleting always closes the screen and returns to the gallery, which rereads the
 * folder on resume.
 */
package com.misaza.cupace.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.misaza.cupace.R;

import java.io.File;

import app.helpers.Analytics;

public class FaceGalleryDetailActivity extends BaseActivity {

    /**
     * Path from the image extra, set in onCreate and later used by deleteImage.
     */
    private String imagePath;

    private void onDeleteClick(View view) {
        // confirm to delete the face photo
        showDeleteConfirmDialog();
    }

    private void onBackClick(View view) {
        // Just like clicking the device's back button
        super.onBackPressed();
    }

    /**
     * Yes dismisses the dialog and deletes the image; No cancels and leaves the file. Any other
     * button id does nothing.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int buttonId) {
        switch (buttonId){
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                deleteImage();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }

    /**
     * Both buttons share one listener that switches on the button id. Back or a touch outside
     * closes the dialog without deleting anything.
     */
    private void showDeleteConfirmDialog() {
        // dialog message and buttons
        DialogInterface.OnClickListener dialogListener = this::onDeleteConfirmed;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_delete_face))
                .setPositiveButton(getString(R.string.dialog_yes), dialogListener)
                .setNegativeButton(getString(R.string.dialog_no), dialogListener);

        // show the dialog and allow cancelling it
        AlertDialog alert = builder.show();
        alert.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_gallery_detail);
        Analytics.logEvent(this, "galleryface_detail_open");

        // retrieve data from the calling activity
        String title = getIntent().getStringExtra("title");
        imagePath = getIntent().getStringExtra("image");

        TextView title_view = findViewById(R.id.title);
        ImageView image_view = findViewById(R.id.grid_item_image);

        // buttons
        ImageButton deleteButton = findViewById(R.id.optionDeleteButton);
        deleteButton.setOnClickListener(this::onDeleteClick);

        ImageButton backButton = findViewById(R.id.ibBack);
        backButton.setOnClickListener(this::onBackClick);

        // add data to views
        title_view.setText(title);

        // Skipping both caches means a file rewritten under the same path is not shown from a
        // stale cached copy.
        Glide.with(getApplicationContext()).load(new File(imagePath)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).transition(DrawableTransitionOptions.withCrossFade()).into(image_view);
    }

    /**
     * Shows one of three toasts: deleted, delete failed, or file missing. The analytics event is
     * logged only on success. The media-scanner broadcast goes out whenever the file existed
     * beforehand, even if the delete failed, and finish runs in every case.
     */
    public void deleteImage() {
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            if (imageFile.delete()) {
                Analytics.logEvent(this, "galleryface_detail_delete");
                Toast.makeText(this, getString(R.string.notice_photo_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.notice_photo_delete_failed), Toast.LENGTH_SHORT).show();
            }

            // let the media scanner know about the change
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
        } else {
            Toast.makeText(this, getString(R.string.notice_photo_not_exist), Toast.LENGTH_SHORT).show();
        }

        // close this view and return to the previous activity
        finish();
    }
}
