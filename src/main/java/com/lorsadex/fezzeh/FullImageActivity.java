package com.lorsadex.fezzeh;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.Utility.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FullImageActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        Tools.applyWindowInsetsPadding(this);
        //get path from intent
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");



        SubsamplingScaleImageView imageView = findViewById(R.id.img_full);
        ImageView btnBack = findViewById(R.id.btn_back);
        ImageView btnSaveToGallery = findViewById(R.id.btn_save);
        // The minimum scale fits the whole image inside the view, and panning cannot push its
        // edges past the view. The image can be enlarged up to ten times its native resolution.
        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
        imageView.setMaxScale(10f);
        Uri imageUri = path.startsWith("content://")
                ? Uri.parse(path)
                : Uri.fromFile(new File(path));

        imageView.setImage(ImageSource.uri(imageUri));



        // Set click listener for the back button
        btnBack.setOnClickListener(v -> finish());

        btnSaveToGallery.setOnClickListener(v -> {
            try {
                // This is the same prefix test the viewer uses, so the save route matches how the
                // image was loaded.
                if (path.startsWith("content://")) {
                    // The image is from the Gallery
                    // You need to copy it from the Uri
                    Uri sourceUri = Uri.parse(path);
                    ContentResolver resolver = getContentResolver();
                    // openInputStream can return null. In that case the click does nothing and no
                    // snackbar appears.
                    InputStream input = resolver.openInputStream(sourceUri);
                    if (input == null) return;

                    // The name comes from the current time in milliseconds and always ends in
                    // .jpg, whatever format the source has.
                    File destFile = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
                    // Binding input as a resource means try-with-resources closes it along with
                    // the output file, even when the copy throws.
                    try (InputStream in = input; OutputStream out = new FileOutputStream(destFile)) {
                        byte[] buf = new byte[8192];
                        int len;
                        // read returns -1 at end of stream. Only the len bytes actually read are
                        // written, so a final partial buffer is not padded.
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }

                    // Scanning registers the new file so gallery apps can list it. No callback is
                    // passed, so the snackbar does not wait for the scan.
                    android.media.MediaScannerConnection.scanFile(this, new String[]{destFile.getAbsolutePath()}, null, null);
                } else {
                    // Existing file from app storage branch
                    File file = new File(path);
                    // saveImageToGallery rethrows its failures, so the catch below reports
                    // them.
                    saveImageToGallery(this, file);
                }

                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                        "تصویر در گالری ذخیره شد", Snackbar.LENGTH_LONG);
                snackbar.setBackgroundTint(Color.BLACK);
                snackbar.setTextColor(Color.WHITE);
                rtlify(snackbar);
                snackbar.show();
            } catch (Exception e) {
                e.printStackTrace();
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                        "خطا در ذخیره تصویر", Snackbar.LENGTH_LONG);
                snackbar.setBackgroundTint(Color.BLACK);
                snackbar.setTextColor(Color.WHITE);
                rtlify(snackbar);
                snackbar.show();
            }
        });


    }

    /**
     * Lays out a snackbar right to left. The container and its message take RTL direction, and the
     * text aligns to the view start, which is the right side under RTL. Up to three lines are
     * shown. Both child views are looked up by the Material library's ids and are skipped if
     * absent.
     */
    private void rtlify(Snackbar snackbar) {
        View v = snackbar.getView();
        // Force RTL container
        ViewCompat.setLayoutDirection(v, ViewCompat.LAYOUT_DIRECTION_RTL);

        TextView tv = v.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); // with RTL dir => right
            tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tv.setMaxLines(3);
        }

        // If there is an action button, fix its direction too
        TextView action = v.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }


    /**
     * Inserts a MediaStore image row named after the source file and streams the file bytes into
     * it. Every exception is rethrown unchecked, so the caller can report the failure.
     */
    private void saveImageToGallery(Context context, File imageFile) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            String fileName = imageFile.getName();


            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType != null ? mimeType : "image/*");

            // From Android 10 the row goes under Pictures/Fezzeh and is marked pending, which
            // hides it from other apps while bytes are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Fezzeh");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }

            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // If insert or openOutputStream returns null, nothing is written and the method
            // returns normally.
            if (uri != null) {
                OutputStream outStream = resolver.openOutputStream(uri);
                if (outStream != null) {
                    try (OutputStream out = outStream; InputStream inputStream = new FileInputStream(imageFile)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                        }
                        out.flush();
                    }

                    // Clearing the pending flag only after the stream is closed publishes the
                    // finished file. Older versions never set the flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.clear();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);
                    }


                }
            }
        } catch (Exception e) {
            // The entry inserted for a copy that did not complete is removed.
            if (uri != null) resolver.delete(uri, null, null);
            throw new RuntimeException(e);
        }
    }

}
