package app.alarm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

    public static final BitmapUtils INSTANCE = new BitmapUtils();

    private BitmapUtils() {
        // Private constructor to prevent instantiation
    }

    /**
     * The result is always a power of two. Example: 4000×3000 to 1000×750 gives 2 first, then
     * 6,000,000 pixels against a cap of 1,500,000 doubles it to 8, giving 500×375. An image within
     * bounds, or with unknown size (-1), gives 1.
     */
    public final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Halve once if both half dimensions are still larger than requested, then keep
            // doubling while the pixel count exceeds twice the requested pixel count.
            if (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
                inSampleSize = 2;
            }
            long totalPixels = width * height / inSampleSize;
            long totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

    public final Bitmap decodeSampledFile(String pathName, int reqWidth, int reqHeight) {
        // Find the correct scale value. It should be the power of 2.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels. The second
        // pass decodes with the computed sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // BitmapFactory returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(pathName, options);
    }

    public final Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // Find the correct scale value. It should be the power of 2.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // BitmapFactory returns null if the resource cannot be decoded.
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
