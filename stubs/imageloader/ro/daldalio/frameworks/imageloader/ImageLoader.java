// The project's replacement for a missing image loader library: loads an http(s) URL, a content:// or file:// URI,
// or a plain file path off the main thread, keeps the bitmaps in a shared in-memory cache and shows them in the view.
package ro.daldalio.frameworks.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static final String TAG = "ImageLoader";
    // Bigger images are decoded at a power-of-two fraction of their size, so camera photos fit in memory.
    private static final int MAX_SIDE = 1024;
    // Sized in KB, an eighth of the heap, shared by all the instances.
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8 / 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };
    // The url each view waits for. The app uses view tags itself, so they are not used here.
    private static final Map<ImageView, String> WANTED = new WeakHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Shows the image at url in imageView: at once when cached, otherwise once loaded, and only if the view
     * was not given another url meanwhile. A null or empty url clears the image.
     */
    public void DisplayImage(final String url, ImageView imageView) {
        if (imageView == null) return;
        String previous;
        synchronized (WANTED) {
            previous = (url == null || url.isEmpty()) ? WANTED.remove(imageView) : WANTED.put(imageView, url);
        }
        if (url == null || url.isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // A recycled view would show another row's image until this one arrives.
        if (previous != null && !previous.equals(url)) imageView.setImageDrawable(null);

        final WeakReference<ImageView> viewRef = new WeakReference<>(imageView);
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = load(url);
            if (bitmap == null) return;
            CACHE.put(url, bitmap);
            handler.post(() -> {
                ImageView view = viewRef.get();
                if (view == null) return;
                synchronized (WANTED) {
                    if (!url.equals(WANTED.get(view))) return;
                }
                view.setImageBitmap(bitmap);
            });
        });
    }

    private Bitmap load(String url) {
        try {
            byte[] data = read(url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.w(TAG, "Cannot load " + url, e);
            return null;
        }
    }

    private byte[] read(String url) throws IOException {
        String lower = url.toLowerCase(Locale.ROOT);
        HttpURLConnection connection = null;
        InputStream in;
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // HttpsURLConnection for https, with the default SSL socket factory.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            in = connection.getInputStream();
        } else if (lower.startsWith("content://") || lower.startsWith("file://")) {
            in = context.getContentResolver().openInputStream(Uri.parse(url));
            if (in == null) throw new FileNotFoundException(url);
        } else {
            in = new FileInputStream(url);
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
