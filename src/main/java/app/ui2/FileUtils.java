package app.ui2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {
    private static final FileUtils INSTANCE = new FileUtils();

    public static FileUtils getInstance() {
        return INSTANCE;
    }

    public void mkdirs(File dir) {
        if (dir != null && !dir.exists()) dir.mkdirs();
    }

    public static void delete(File file) {
        if (file != null && file.exists()) file.delete();
    }

    /**
     * The file path behind a content Uri, read from its data column; null when there is none.
     */
    public String getPath(Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            Logger.log("FileUtils", "getPath: " + e.getMessage());
        }
        return null;
    }

    /**
     * The path of a file Uri; null for any other Uri.
     */
    public String getPathFromUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return null;
        return uri.getPath();
    }

    private FileUtils() {
    }
}
