package ro.daldalio.pieseauto.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ro.daldalio.pieseauto.R;

/**
 * Static helpers for the app's images: the icon-and-label Up indicator, thumbnails decoded at a
 * reduced size, the EXIF rotation of a photo, the compressed copy that is uploaded, and the empty
 * file a camera app writes a new photo into. Image paths are file paths, or content:// URI strings
 * from API 29 on.
 */
public class ImageUtils {

    /**
     * Renders a layout holding an icon (menu_icon) and a label (menu_text) into a bitmap, so it can
     * be used as the action bar's Up indicator.
     */
    public static Drawable drawText(Context context, int layoutRes, int iconRes, int textRes) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        ((ImageView) view.findViewById(R.id.menu_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.menu_text)).setText(textRes);

        // The view is not attached to a window, so it is measured and laid out by hand at its
        // natural size before it is drawn.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // createBitmap rejects a size of 0, which an empty layout would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
                Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Decodes a file at the largest power-of-two reduction that still keeps both sides at least
     * reqWidth x reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // First pass reads only the size.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Reads the EXIF orientation of an image and returns it in degrees: 0, 90, 180 or 270.
     * Returns -1 when the orientation is missing or not a plain rotation, or when the image cannot
     * be read.
     */
    public static int getImageRotation(String path, Context context) {
        ExifInterface exif;
        try {
            if (isContentUri(path)) {
                // Reading EXIF from a stream needs API 24. Content paths are only used from API 29.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return -1;
                }
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
                if (in == null) {
                    return -1;
                }
                try {
                    exif = new ExifInterface(in);
                } finally {
                    in.close();
                }
            } else {
                exif = new ExifInterface(path);
            }
        } catch (IOException | SecurityException e) {
            return -1;
        }

        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return -1;
        }
    }

    /**
     * Makes the copy of an image that is uploaded: turned upright by its EXIF rotation, scaled down
     * (never up) to fit within maxWidth x maxHeight with its proportions kept, and written as a
     * JPEG to the app files directory under the source's file name. For a content URI that name is
     * the last path segment, e.g. "123". Returns null when the image cannot be read or written.
     */
    public static File compressAndScale(Context context, String path, int maxWidth, int maxHeight) {
        int rotation = getImageRotation(path, context);
        // A quarter turn swaps the sides, so the limits are checked against the turned image.
        boolean swapSides = rotation == 90 || rotation == 270;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = swapSides
                ? calculateInSampleSize(options, maxHeight, maxWidth)
                : calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap source = decode(context, path, options);
        if (source == null) {
            return null;
        }

        int width = swapSides ? source.getHeight() : source.getWidth();
        int height = swapSides ? source.getWidth() : source.getHeight();
        float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (rotation > 0) {
            matrix.postRotate(rotation);
        }
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (result != source) {
            source.recycle();
        }

        File file = new File(context.getFilesDir(), new File(path).getName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        } finally {
            result.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }

    /**
     * Creates an empty JPEG file, named after the current time, in the app's pictures directory
     * and returns it as a file: Uri for the camera app to write into. Returns null when the file
     * cannot be created.
     */
    public static Uri createUriImageFileForCamera(Context context) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
            return Uri.fromFile(image);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isContentUri(String path) {
        return path != null && path.startsWith(ContentResolver.SCHEME_CONTENT + "://");
    }

    /**
     * Decodes from a file path or from a content URI string. Returns null, and leaves the bounds
     * of options unset, when the image cannot be read.
     */
    private static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        if (!isContentUri(path)) {
            return BitmapFactory.decodeFile(path, options);
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Largest power of two that keeps both decoded sides at least reqWidth x reqHeight. For
     * example a 4000x3000 image for 1024x768 gives 2 (2000x1500).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
