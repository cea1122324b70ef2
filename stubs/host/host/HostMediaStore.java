/*
 * Host part, not the app's: Android's media provider, which Robolectric lacks. A row inserted
 * into MediaStore.Downloads becomes a file <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>;
 * openFile opens it, delete removes it. Rows live in memory.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class HostMediaStore extends ContentProvider {
    private final Map<Long, File> rows = new HashMap<>();

    /** Where the saved files land. */
    public static File folder() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/Nazzel");
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues v) {
        File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        long id = rows.size() + 1;
        rows.put(id, new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = rows.get(ContentUris.parseId(uri));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public synchronized int delete(Uri uri, String where, String[] args) {
        File f = rows.remove(ContentUris.parseId(uri));
        return f != null && f.delete() ? 1 : 0;
    }

    /**
     * Applies none of the values and returns 1 for any known row, whereas Android's media provider
     * writes them, for example clearing IS_PENDING.
     */
    @Override public int update(Uri uri, ContentValues v, String where, String[] args) {
        return rows.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    /**
     * Returns null for every query, whereas Android's media provider returns a cursor over the
     * matching rows.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

    @Override public String getType(Uri uri) { return null; }
}
