/*
 * Shows the current trip's shared photos in a grid and lets the user pick more from the device to
 * upload. onCreate fills the photo list from the demo crew or from a Firebase observer that adds
 * and removes entries live, and onDestroy detaches that observer. Picking runs through pickPhotos,
 * onActivityResult and upload, and every upload outcome funnels into uploaded, which counts
 * results in shared fields and closes out the progress dialog and crew notification when the last
 * one reports.
 */
package com.lanvivik.pcrew;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.database.DataSnapshot;
import com.lanvivik.pcrew.Models.DemoCrew;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.PCREWPreferences;
import com.lanvivik.pcrew.ShowCase.ShowCase;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The crew's shared photos in a grid, kept up to date as photos are added and removed; the demo's
 * photos while the demo crew shows. Photos picked from the device are uploaded and the crew is
 * told how many came.
 */
public class PhotosActivity extends PCREWBaseActivity {
    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    static final int REQUEST_CODE_PHOTO_PICKER = 1;
    /**
     * The same list object is handed to the adapter, so adding or removing here plus
     * notifyDataSetChanged updates the grid.
     */
    private final ArrayList<PCREWPhoto> photos = new ArrayList<>();
    /**
     * Photos toggled on by the user; also given to the adapter and pruned when a photo is removed
     * remotely.
     */
    private final ArrayList<PCREWPhoto> selected = new ArrayList<>();
    private ImageAdapter adapter;
    /**
     * Outcomes reported so far in the current batch, successful or not.
     */
    private int uploads;
    private int stored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);
        super.setupToolbar(getString(R.string.photos), R.id.toolbar, R.id.toolbar_title);

        adapter = new ImageAdapter(this, R.layout.photo_grid_row, photos, selected);
        adapter.setOnClickListener(new ImageAdapter.ClickListener() {
            @Override
            public boolean onImageClick(int position) {
                PCREWPhoto photo = photos.get(position);
                // Toggles the photo: remove returns false when it was not selected, so it is added
                // instead; the new state is returned to the adapter.
                if (!selected.remove(photo)) selected.add(photo);
                return selected.contains(photo);
            }

            @Override
            public boolean onImageLongClick(int position) {
                // A long click changes nothing and only reports whether the photo is selected.
                return selected.contains(photos.get(position));
            }
        });
        ((GridView) findViewById(R.id.photos_grid)).setAdapter(adapter);

        if (pcrew.isShowingDemoCrew()) {
            // Demo photos are loaded once and no observer is attached, so the list stays fixed for
            // the demo crew.
            photos.addAll(DemoCrew.getInstance().getPhotos());
        } else {
            Firebase.observeSharedPhotos(pcrew.getCurrentTrip(), new Firebase.FirebasePhotosListener() {
                @Override
                public void onNewPhoto(DataSnapshot photo) {
                    photos.add(new PCREWPhoto(photo));
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onRemovedPhoto(DataSnapshot photo) {
                    // Matches the snapshot key against each photo's uid; breaking right after
                    // remove stops the for-each before it would hit
                    // ConcurrentModificationException on the changed list.
                    for (PCREWPhoto p : photos) {
                        if (p.getUid().equals(photo.getKey())) {
                            photos.remove(p);
                            selected.remove(p);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        FloatingActionButton addButton = findViewById(R.id.photo_activity_add_photo_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhotos();
            }
        });
        // The preference is cleared right after showing, so the tutorial appears only once.
        if (PCREWPreferences.getShowPhotoTutorial()) {
            TapTargetView.showFor(this, ShowCase.newSequenceStep(addButton, getString(R.string.photo_sharing), getString(R.string.photo_tutorial), 1));
            PCREWPreferences.setShowPhotoTutorial(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with observeSharedPhotos in onCreate.
        Firebase.removeSharedPhotosObserver();
    }

    private void pickPhotos() {
        // The demo crew is read-only, as the pin creator shows.
        if (pcrew.isShowingDemoCrew()) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.failed_adding_photos))
                    .setContentText(getString(R.string.demo_read_only))
                    .show();
            return;
        }
        // Without storage read permission this only requests it; the picker opens only when the
        // permission is already granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Allows several images, which then arrive as clip data rather than a single URI.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_CODE_PHOTO_PICKER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PHOTO_PICKER || resultCode != Activity.RESULT_OK || data == null) return;
        List<Uri> picked = new ArrayList<>();
        // Multiple picks come as ClipData while a single pick may only set getData, so both are
        // checked.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        long max = Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.maxNumPhotosPerCrew);
        // Counts shown photos plus the new batch: with 48 shown, 3 picked and a limit of 50, 51 >
        // 50 rejects the whole batch.
        if (photos.size() + picked.size() > max) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.failed_adding_photos))
                    .setContentText(getString(R.string.max_photos_per_crew, max))
                    .show();
            return;
        }
        // An empty pick uploads nothing and shows no dialog.
        if (!picked.isEmpty()) upload(picked);
    }

    private void upload(final List<Uri> picked) {
        Firebase.logEvent(this, Firebase.Analytics.addingPhotoEvent, pcrew.getCurrentTrip());
        progress = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progress.setTitleText(getString(R.string.uploading_photos)).show();
        // Stays uncancelable until uploaded re-enables it after the last outcome.
        progress.setCancelable(false);
        // Counters reset per batch; each picked URI reaches uploaded once, through a decode
        // failure or an upload callback.
        uploads = 0;
        stored = 0;
        for (Uri uri : picked) {
            Bitmap image;
            try {
                // Any exception while opening or decoding is treated like a null bitmap, a failed
                // outcome.
                image = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            } catch (Exception e) {
                image = null;
            }
            if (image == null) {
                uploaded(picked.size(), false);
                continue;
            }
            Firebase.uploadPhoto(image, uri, pcrew.getCurrentTrip(), pcrew.getCurrentUser(), new Firebase.FirebasePhotoUploadListener() {
                @Override
                public void onUploadSuccess() {
                    uploaded(picked.size(), true);
                }

                @Override
                public void onUploadFail(Exception ex) {
                    pcrew.log("Photo not uploaded : " + ex.getLocalizedMessage());
                    uploaded(picked.size(), false);
                }
            });
        }
    }

    /** Counts the finished uploads; once all are done the crew hears how many were stored. */
    private void uploaded(int total, boolean success) {
        // With 3 picks and one failed decode, the third call ends the batch with stored 2 of 3.
        uploads++;
        if (success) stored++;
        // Only the call that brings uploads up to total updates the dialog.
        if (uploads < total) return;
        // The progress dialog becomes the result, of success type only when every photo stored.
        progress.setTitleText(getString(R.string.done))
                .setContentText(getString(R.string.photos_uploaded, stored, total))
                .setConfirmText(getString(R.string.OK))
                .showCancelButton(false)
                .changeAlertType(stored == total ? SweetAlertDialog.SUCCESS_TYPE : SweetAlertDialog.ERROR_TYPE);
        progress.setCancelable(true);
        // The crew is told only when something stored, and of the stored count, not the picked
        // count.
        if (stored > 0) {
            Firebase.notifyAllPhotoUploaded(pcrew.getCurrentUser().getUid(), pcrew.getCurrentUser().getName(),
                    pcrew.getCurrentTrip().getUid(), pcrew.getCurrentTrip().getName(), stored, getApplicationContext(),
                    new Firebase.FirebasePhotoNotificationServiceListener() {
                        @Override
                        public void onNotifySuccess() {
                            pcrew.log("Crew told of " + stored + " photos");
                        }

                        @Override
                        public void onNotifyFailed(Exception ex) {
                            pcrew.log("Crew not told of the photos : " + ex.getLocalizedMessage());
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen; the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
