package app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes pictures no larger than needed.
 */
public class BitmapDecoder {

    /**
     * The picture at path, sampled down by a power of two while it stays at least width x height;
     * null when it can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
