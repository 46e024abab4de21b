/*
 * Checks the gallery helpers in Utils under Robolectric: the query and delete statements sent to
 * the media content resolver, how an image's orientation is read (from a media-store row for a
 * content URI, from EXIF data for a file URI), and how a size is fitted into a box. Fake
 * BaseCursor objects registered on the ShadowContentResolver play the media store, and the
 * resolver's recorded delete statements are read back in call order.
 */
package com.melnorix.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void listsAndDeletesTheMelnorixDrawings() {
        // One-element array so the anonymous cursor can hand back what it receives; it keeps the
        // selection, only the first selection argument, and the sort order.
        final String[][] query = new String[1][];
        BaseCursor drawings = new BaseCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                query[0] = new String[] {selection, selectionArgs[0], sortOrder};
            }
        };
        ShadowContentResolver resolver = shadowOf(mContext.getContentResolver());
        // The shadow resolver answers queries on the external images URI with this cursor and
        // passes the query's arguments to its setQuery.
        resolver.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, drawings);
        assertEquals(drawings, Utils.createMelnorixImagesCursor(mContext));
        // The helper must filter on a single bucket name bound as an argument and sort the newest
        // taken first.
        assertArrayEquals(new String[] {"bucket_display_name = ?", "Melnorix", "datetaken DESC"}, query[0]);

        Utils.removeImageFromGallery(mContext, "4");
        Utils.removeImageFromGallery(mContext, Arrays.asList("5", "7"));
        // Delete statements are recorded in call order, so index 0 is the single-id call and index
        // 1 the list call.
        ShadowContentResolver.DeleteStatement one = resolver.getDeleteStatements().get(0);
        ShadowContentResolver.DeleteStatement many = resolver.getDeleteStatements().get(1);
        assertEquals("_id = ?", one.getWhere());
        assertArrayEquals(new String[] {"4"}, one.getSelectionArgs());
        // Two ids give two placeholders, one per list element, with the ids bound in list order.
        assertEquals("_id IN (?, ?)", many.getWhere());
        assertArrayEquals(new String[] {"5", "7"}, many.getSelectionArgs());
    }

    @Test
    public void readsTheOrientationFromMediaStoreOrExif() throws Exception {
        Uri drawing = Uri.parse("content://media/external/images/media/9");
        final boolean[] closed = {false};
        // Row that reports 90 for the orientation column; any other column name resolves to -1.
        BaseCursor row = new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return MediaStore.Images.ImageColumns.ORIENTATION.equals(columnName) ? 0 : -1;
            }

            @Override
            public int getInt(int columnIndex) {
                return 90;
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        shadowOf(mContext.getContentResolver()).setCursor(drawing, row);
        assertEquals(90, Utils.getImageOrientation(mContext, drawing));
        // The helper must close the cursor it queried.
        assertTrue(closed[0]);

        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 JPEG written by Bitmap.compress carries no EXIF orientation tag, so the file
            // URI below reads as 0.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(0, Utils.getImageOrientation(mContext, Uri.fromFile(photo)));
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Tagging the same file ROTATE_270 and saving must turn the result into 270 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        assertEquals(270, Utils.getImageOrientation(mContext, Uri.fromFile(photo)));
    }

    @Test
    public void aSmallImageIsScaledUpIntoTheBoxAndALargerOneKeepsItsSize() {
        // Box 200x100, image 50x40: the expected size matches a scale of min(200/50, 100/40) =
        // 2.5, giving 125x100.
        Size fitted = Utils.getSizeToFit(200, 100, 50, 40);
        assertEquals(125, fitted.width);
        assertEquals(100, fitted.height);
        // A 50x150 image is already taller than the 100 px box, so it comes back unchanged rather
        // than shrunk.
        Size tall = Utils.getSizeToFit(200, 100, 50, 150);
        assertEquals(50, tall.width);
        assertEquals(150, tall.height);
    }
}
