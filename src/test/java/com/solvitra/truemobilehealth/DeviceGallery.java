/*
 * Serves image rows from the static images list as a content provider. insert appends a file in
 * directory, named by the list index, and returns the uri with that index as its id. query returns
 * every row, newest first, for the external images uri, and otherwise only the row whose index
 * equals the uri's id. The fields are static so tests can reach them; directory must be set before
 * any insert.
 */
package com.solvitra.truemobilehealth;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The device's media store in tests: image rows with a file path each; a new row gets a new file path. */
public class DeviceGallery extends ContentProvider {
    static final List<File> images = new ArrayList<>();
    static File directory;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The loop runs from the last index down, so the newest capture comes first. For the
        // external images uri, the first check short-circuits before parseId is reached.
        for (int i = images.size() - 1; i >= 0; i--) {
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == i) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // DATA gets the file path and DISPLAY_NAME the file name. Every other column
                    // gets the index as text, so an id column matches the id that insert returned.
                    row[c] = MediaStore.Images.Media.DATA.equals(projection[c]) ? images.get(i).getPath()
                            : MediaStore.Images.Media.DISPLAY_NAME.equals(projection[c]) ? images.get(i).getName() : String.valueOf(i);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With two images stored, the next insert adds capture2.jpg and returns id 2. The values
        // passed in are not used.
        images.add(new File(directory, "capture" + images.size() + ".jpg"));
        return ContentUris.withAppendedId(uri, images.size() - 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes and updates change nothing and report zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
