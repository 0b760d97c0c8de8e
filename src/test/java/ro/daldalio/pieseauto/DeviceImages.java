/*
 * Serves the media store authority under Robolectric with a map from image ids to JPEG files in
 * the cache folder. install registers it; add inserts a row and writes a solid-colour picture of
 * the asked size into that row's file. query, openFile and delete work on the same map. Ids grow
 * by one from 1, so the highest id is the newest image, and query lists rows newest first.
 */
package ro.daldalio.pieseauto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/** The device's media store as a gallery holds it: image rows (newest last) and their JPEG files. */
public class DeviceImages extends ContentProvider {

    /**
     * Sorted by id, so lastEntry and lastKey give the newest row.
     */
    private final TreeMap<Long, File> rows = new TreeMap<>();

    static DeviceImages install() {
        return Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
    }

    /** A photo of w x h pixels, as the camera app would have saved it. */
    Uri add(int w, int h) {
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // insert has just put the new row last, so lastEntry is the file behind the returned uri.
        write(rows.lastEntry().getValue(), w, h);
        return uri;
    }

    static void write(File f, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Red is 40 times the file's length before writing, modulo 5; a file just emptied by
        // insert has length 0, giving rgb(0, 120, 200).
        b.eraseColor(Color.rgb(40 * (int) (f.length() % 5), 120, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    File file(Uri uri) {
        return rows.get(ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        for (Map.Entry<Long, File> e : rows.descendingMap().entrySet()) {
            // A uri whose last segment is a number asks for that one row; any other uri lists
            // every row.
            if (last.matches("\\d+") && Long.parseLong(last) != e.getKey()) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++)
                row[i] = projection[i].equals(MediaStore.Images.ImageColumns._ID) ? e.getKey() : "Pictures/";
            c.addRow(row);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // One above the highest id, so after the newest row is deleted its id is given out again.
        long id = rows.isEmpty() ? 1 : rows.lastKey() + 1;
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media" + id + ".jpg");
        // Drops any earlier file under this name, so its length is 0 until add writes it.
        f.delete();
        rows.put(id, f);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The uri and selection are ignored; the first selection argument is taken as the id.
        return rows.remove(Long.parseLong(args[0])) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }
}
