/*
 * Prepares classroom images in two steps. inspect reads only the image header and rejects images
 * that are empty, oversized, or not JPEG, PNG or WebP. It also records the EXIF orientation in an
 * Info. render takes that Info, decodes a downsampled bitmap and draws it through one matrix that
 * applies the orientation and scales to a size from LiveClassPdfSupport.bitmapSize. The Info must
 * come from the same file passed to render, because its dimensions set the sample size and its
 * orientation sets the transform.
 */
package com.lorsadex.fezzeh.Utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/** Validates classroom images and renders them with their EXIF orientation applied. */
public final class LiveClassImageSupport {
    private LiveClassImageSupport() {}
    /**
     * Width and height are the stored, unrotated pixel dimensions; orientation is the raw EXIF
     * value.
     */
    public static final class Info { final int width, height, orientation; Info(int width, int height, int orientation) { this.width=width; this.height=height; this.orientation=orientation; } }

    /** Checks size and type, then reads the EXIF orientation. */
    public static Info inspect(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
        // pixels; an unreadable file leaves non-positive sizes, which the check below rejects.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Each side may be at most 32768 and the area at most 100 million pixels. The product is
        // taken as long so that 32768 × 32768 cannot overflow int.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 32768 || bounds.outHeight > 32768
                || (long) bounds.outWidth * bounds.outHeight > 100_000_000L
                || (!"image/jpeg".equals(bounds.outMimeType) && !"image/png".equals(bounds.outMimeType)
                && !"image/webp".equals(bounds.outMimeType))) {
            throw new IOException("Unsupported classroom image dimensions/type");
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Missing or unreadable EXIF falls back to normal orientation instead of failing.
        try { orientation = new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (IOException ignored) { }
        return new Info(bounds.outWidth, bounds.outHeight, orientation);
    }

    /** Decodes a downsampled copy, orients it and draws it scaled onto a white bitmap. */
    public static Bitmap render(File file, Info info, int pageWidth) throws IOException {
        // Transpose, rotate 90, transverse and rotate 270 turn the image a quarter, so the
        // displayed width and height swap.
        boolean swapped = info.orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                && info.orientation <= ExifInterface.ORIENTATION_ROTATE_270;
        int displayWidth = swapped ? info.height : info.width;
        int displayHeight = swapped ? info.width : info.height;
        int widthLimit = Math.min(displayWidth, pageWidth);
        // Target size of the oriented image, capped to the requested width.
        int[] size = LiveClassPdfSupport.bitmapSize(displayWidth, displayHeight, widthLimit);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        final long maxDecodePixels = 2_500_000L;
        // Doubles the sample size until the decoded area is at most 2.5 million pixels. A 4000 ×
        // 3000 image needs 12 million at 1, 3 million at 2 and 750,000 at 4, so it decodes at 1000
        // × 750.
        while ((long) Math.ceil((double) info.width / options.inSampleSize)
                * Math.ceil((double) info.height / options.inSampleSize) > maxDecodePixels) options.inSampleSize <<= 1;
        Bitmap raw = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (raw == null) throw new IOException("Classroom image decode failed");
        Bitmap out = null;
        try {
            // Checks the actual raster against the same limit before any output is allocated.
            if ((long) raw.getWidth() * raw.getHeight() > maxDecodePixels) throw new IOException("Classroom image raster too large");
            Matrix matrix = new Matrix();
            switch (info.orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose and transverse each combine a quarter turn with a horizontal mirror
                // applied after the rotation.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                default: break;
            }
            // Mapping the raw bounds through the matrix gives the oriented box, which can sit at
            // negative coordinates after rotation. Translating by its top-left and scaling by size
            // over its extent maps it exactly onto the output, whatever sample size was used.
            RectF bounds = new RectF(0, 0, raw.getWidth(), raw.getHeight()); matrix.mapRect(bounds);
            matrix.postTranslate(-bounds.left, -bounds.top); matrix.postScale(size[0] / bounds.width(), size[1] / bounds.height());
            // The white fill shows through transparent PNG or WebP pixels.
            out = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888); out.eraseColor(Color.WHITE);
            new Canvas(out).drawBitmap(raw, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } catch (Throwable failure) { raw.recycle(); if (out != null) out.recycle(); throw failure; }
        raw.recycle();
        return out;
    }
}
