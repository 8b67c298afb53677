/*
 * Turns a URI into a file path and a file into a URI.
 */
package filepath;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Between image URIs and file paths.
 */
public class PathUtils {
    /** The file path behind a file: URI, or a content: URI that the media store knows; else null. */
    public static String getPath(Context context, Uri uri) {
        // A file: URI already holds its path.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Any other URI is asked for the media store's data column. If the query returns no cursor
        // or no row, the method falls through to null, and the cursor is closed either way.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /**
     * Gives a file: URI for the file.
     */
    public static Uri getUri(File file) {
        return Uri.fromFile(file);
    }
}
