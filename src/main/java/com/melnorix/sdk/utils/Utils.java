/*
 * Static helpers that store and manage JPEG images in the device's shared picture gallery through
 * MediaStore, and that also read image orientation, fit sizes and read theme dimensions. Saving
 * writes a file under the public Pictures folder and then registers it with a MediaStore insert;
 * the Uri that insert returns identifies the row. The removal methods delete rows by _ID, either
 * at once or as a ContentProviderOperation for a batch. The methods share no state except the MIME
 * constant.
 */
package com.melnorix.sdk.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.melnorix.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class Utils {

    /**
     * Stored as the MIME_TYPE of every row that saveImageToGallery inserts, which matches the JPEG
     * encoding it writes.
     */
    public static final String DEFAULT_IMAGE_MIME_TYPE = "image/jpeg";

    /**
     * Lists images in the "Melnorix" bucket, newest DATE_TAKEN first. The bucket name is bound as
     * a selection argument. The caller owns the returned cursor, which may be null.
     */
    public static Cursor createMelnorixImagesCursor(Context context) {
        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE
        };
        final String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        final String[] selectionArgs = {
                "Melnorix"
        };
        final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Saves into the "Melnorix" subfolder, the same bucket name that createMelnorixImagesCursor
     * filters on, so saved images appear in that listing.
     */
    public static Uri saveImageToGallery(Context context, Bitmap bitmap) throws IOException {
        return saveImageToGallery(context, bitmap, "Melnorix");
    }

    public static Uri saveImageToGallery(Context context, Bitmap bitmap, String subFolder) throws IOException {
        File picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), subFolder);
        picturesDirectory.mkdirs();
        // The file name is the current time in milliseconds plus ".jpg"; any file already at that
        // path is deleted before the stream opens.
        File filepath = new File(picturesDirectory, System.currentTimeMillis() + ".jpg");
        filepath.delete();
        OutputStream fos = new FileOutputStream(filepath);
        // Encodes at JPEG quality 90 of 100, matching DEFAULT_IMAGE_MIME_TYPE.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.close();
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.doodle_image_title));
        values.put(MediaStore.Images.Media.DESCRIPTION, context.getString(R.string.doodle_image_description));
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, DEFAULT_IMAGE_MIME_TYPE);
        // DATA points the new row at the file just written; the caller receives whatever Uri
        // insert returns, which can be null.
        values.put(MediaStore.MediaColumns.DATA, filepath.getAbsolutePath());

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Deletes the one gallery row whose _ID equals imageId, bound as a selection argument rather
     * than joined into the SQL.
     */
    public static void removeImageFromGallery(Context context, String imageId) {
        final String where = MediaStore.Images.Media._ID + " = ?";
        final String[] selectionArgs = {
                imageId
        };
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
    }

    /**
     * Deletes all listed rows in one call by building one placeholder per id; three ids give "_ID
     * IN (?, ?, ?)", with the ids bound in list order.
     */
    public static void removeImageFromGallery(Context context, List<String> imageIds) {
        StringBuilder delimiters = new StringBuilder();
        for (String id : imageIds) {
            delimiters.append(delimiters.length() == 0 ? "?" : ", ?");
        }
        final String where = MediaStore.Images.Media._ID + " IN (" + delimiters.toString() + ")";
        final String[] selectionArgs = imageIds.toArray(new String[0]);
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
    }

    /**
     * Only builds the delete for one _ID; nothing runs until the operation is passed to a batch
     * apply on a ContentResolver.
     */
    public static ContentProviderOperation removeRequest(final String imageId) {
        return ContentProviderOperation.newDelete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            .withSelection(MediaStore.Images.Media._ID + " =? ", new String[]{imageId})
            .build();
    }

    /**
     * Returns the MediaStore ORIENTATION column as stored when the query yields a row; otherwise
     * reads the EXIF tag from the Uri's path and maps its three rotation values to 90, 180 or 270
     * degrees. Any other tag, or a failure in both steps, yields 0.
     */
    public static int getImageOrientation(Context context, Uri imageUri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(imageUri, null);
            final String[] projection = {
                    MediaStore.Images.ImageColumns.ORIENTATION
            };
            Cursor cursor = resolver.query(imageUri, projection, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(projection[0]));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Throwable tr) {
            // nothing to do
        }

        // Reached when the query threw, returned no cursor or had no row.
        try {
            File file = new File(imageUri.getPath());
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Throwable tr) {
            // nothing to do
        }

        return 0;
    }

    /**
     * Scales up only: when the original fits inside the target, both sides grow by the smaller
     * ratio, keeping the aspect; otherwise the original size comes back unchanged. Example: fit
     * 1000x800 and original 500x200 give ratios 2 and 4, so k is 2 and the result is 1000x400.
     */
    public static Size getSizeToFit(int fitWidth, int fitHeight, int originalWidth, int originalHeight) {
        Size newSize;
        if (originalWidth <= fitWidth && originalHeight <= fitHeight) {
            float k_w = (float) fitWidth / originalWidth;
            float k_h = (float) fitHeight / originalHeight;
            float k = k_w < k_h ? k_w : k_h;
            newSize = new Size((int) (originalWidth * k), (int) (originalHeight * k));
        } else {
            newSize = new Size(originalWidth, originalHeight);
        }
        return newSize;
    }

    /**
     * Resolves one theme attribute to a pixel dimension, or 0 when the theme does not define it;
     * the TypedArray is recycled even if reading throws.
     */
    public static int getThemeAttributeDimensionSize(Context context, int resId) {
        TypedArray styledAttributes = null;
        try {
            styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{resId});
            return styledAttributes.getDimensionPixelSize(0, 0);
        } finally {
            if (styledAttributes != null) {
                styledAttributes.recycle();
            }
        }
    }
}
