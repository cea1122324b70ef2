/*
 * Copies a finished file to the public Downloads folder under Download/Nazzel. On Android 10 and
 * later it inserts a MediaStore.Downloads row with RELATIVE_PATH and writes through the resolver,
 * marking the row pending until the copy ends. On Android 9 and lower it writes into the public
 * Download directory itself, which needs WRITE_EXTERNAL_STORAGE. Returns the path shown to the
 * user.
 */
package com.zalvarex.nazzel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** حفظ الملف النهائي في Download/Nazzel. */
public class Saver {

    public static String save(Activity act, File file, String name, String mime) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = act.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Nazzel");
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IOException("تعذر إنشاء الملف في التنزيلات.");
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = cr.openOutputStream(uri)) {
                if (out == null) throw new IOException("تعذر الكتابة في التنزيلات.");
                copy(in, out);
            } catch (IOException e) {
                cr.delete(uri, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, done, null, null);
            return Environment.DIRECTORY_DOWNLOADS + "/Nazzel/" + name;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Nazzel");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("تعذر إنشاء مجلد Download/Nazzel.");
        File dst = new File(dir, name);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
        return dst.getAbsolutePath();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[128 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
