package tv.tok.vp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

import java.io.InputStream;

public class BitmapUtils {

    // - Bitmap

    public static Bitmap circle(Bitmap src, float diameter) {
        // Validate source.
        if (src == null)
            return null;

        // Source dimensions.
        final float srcWidth = src.getWidth();
        final float srcHeight = src.getHeight();

        // Compute scale factor.
        final float scaleX = diameter / srcWidth;
        final float scaleY = diameter / srcHeight;
        // The larger scale makes the picture cover the whole circle. A 200x100 source with
        // diameter 50 gives scale 0.5, a 100x50 image and an X offset of -25.
        final float scale = Math.max(scaleX, scaleY);

        // Compute scaled bitmap size and offset.
        final float srcScaledWidth = srcWidth * scale;
        final float srcScaledHeight = srcHeight * scale;
        final float srcOffsetX = (diameter - srcScaledWidth) / 2f;
        final float srcOffsetY = (diameter - srcScaledHeight) / 2f;

        // Create a new bitmap that we'll be operating on.
        Bitmap output = Bitmap.createBitmap(Math.round(diameter), Math.round(diameter), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Clear canvas to fully transparent.
        canvas.drawARGB(0, 0, 0, 0);

        // Prepare paint for circle drawing.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff424242);

        // Draw the circle.
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);

        // Draw the picture now.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps picture pixels only where the circle was drawn, so only the circle's alpha
        // shows, never its color.
        canvas.drawBitmap(
                src, null,
                new RectF(srcOffsetX, srcOffsetY, srcOffsetX + srcScaledWidth, srcOffsetY + srcScaledHeight),
                paint);

        return output;
    }

    // - Bitmap Operations

    public static Bitmap load(Context context, Uri uri, int refWidth, int refHeight) throws Exception {
        // Decodes twice: first bounds only, then pixels with a power-of-two sample size. Every
        // failure, including a null stream, is rethrown as an Exception wrapping the cause.
        InputStream inputStream = null;
        try {
            // Open an input stream.
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null)
                throw new Exception("Not found (stream is null)");

            // Decode only the bounds to get the native dimensions.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Close the stream.
            inputStream.close();
            // Cleared so the finally block does not close the same stream again.
            inputStream = null;

            // Validate native dimensions.
            if (options.outWidth == -1 || options.outHeight == -1)
                throw new Exception("Unable to decode bitmap");

            // Determine the size ratio.
            int sampleSize = 1, passWidth = options.outWidth, passHeight = options.outHeight;
            // Halves while both sides stay at least twice the reference, so neither side drops
            // below it. With 4000x3000 and a 1000x1000 reference the sample size is 2. Both
            // references must be positive for the loop to end.
            while (passWidth >= refWidth * 2 && passHeight >= refHeight * 2) {
                sampleSize *= 2;
                passWidth /= 2;
                passHeight /= 2;
            }

            // Load the bitmap with the required settings.
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            // Open an input stream.
            inputStream = context.getContentResolver().openInputStream(uri);
            // Reopened because the bounds pass consumed the first stream.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null)
                throw new Exception("Unable to decode bitmap");
            else
                return bitmap;
        } catch (Throwable t) {
            throw new Exception("Unable to load bitmap from URI: " + uri, t);
        } finally {
            IOUtils.safeClose(inputStream);
        }
    }

}
