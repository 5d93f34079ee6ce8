/*
 * Builds bitmaps from views, drawable resources, the initials of a text, QR text and picked
 * images, and blurs bitmaps. Both decoders first do a bounds-only decode to learn the source size.
 * calculateInSampleSize then picks a power-of-two subsample, and a second decode reads the pixels
 * at that sample. The blur runs on a fresh thread and sends its result back through a main-looper
 * handler. It downscales, runs three rounds of horizontal and vertical boxBlur passes on an ARGB
 * int array, then scales back up. QR creation and image reading log their failures through
 * DebugLog and return null.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;

/**
 * Bitmap creation and decoding: view snapshots, QR codes, initials avatars, sampled and
 * orientation-corrected decoding, and a background blur.
 */
public abstract class BitmapHelper {

    /**
     * Side of the initials disc. It is also the fallback size for drawables that report no
     * intrinsic size.
     */
    private static final int ACRONYM_BITMAP_SIZE = 192;
    /**
     * Serves twice: as the target size for subsampling, and as the cap applied by the final scale.
     */
    private static final int MAX_SELECTED_IMAGE_SIDE = 1024;
    /**
     * The blur works on a bitmap a quarter as wide and high, so on a sixteenth of the pixels;
     * 1080x1920 becomes 270x480.
     */
    private static final int BLUR_DOWNSCALE = 4;
    /**
     * Gives a 13-pixel window on the small bitmap, which covers about 52 pixels of the original.
     */
    private static final int BLUR_RADIUS = 6;

    /**
     * Draws the view as it is laid out now. A view without a size gives a 1x1 bitmap.
     */
    public static Bitmap createBitmapFromView(View view) {
        // Bitmap.createBitmap rejects a zero width or height, hence the lower bound of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Works for any drawable resource, vectors and adaptive icons included, at its intrinsic size.
     */
    public static Bitmap createBitmapFromResource(Context context, int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        // Drawables without a natural size, such as plain colours, report -1 here and get the
        // 192-pixel fallback.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : ACRONYM_BITMAP_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : ACRONYM_BITMAP_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, because a drawable draws into its bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A purple disc with the upper-case initials of the first two words, for example "JD" for
     * "John Doe". A missing or blank text gives an empty disc.
     */
    public static Bitmap createBitmapFromAcronymOfText(Context context, String text) {
        StringBuilder acronym = new StringBuilder();
        if (text != null) {
            // Trimming keeps leading spaces from producing an empty first word. A blank text still
            // splits into one empty word, which the check below skips.
            for (String word : text.trim().split("\\s+")) {
                // The limit counts chars, so a first letter outside the Basic Multilingual Plane
                // fills both places by itself.
                if (!word.isEmpty() && acronym.length() < 2) {
                    // appendCodePoint keeps a surrogate pair whole instead of cutting it.
                    acronym.appendCodePoint(word.codePointAt(0));
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(ACRONYM_BITMAP_SIZE, ACRONYM_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.backgroundPurple));
        // The radius is half the side, so the disc touches all four edges and the corners stay
        // transparent.
        canvas.drawCircle(ACRONYM_BITMAP_SIZE / 2f, ACRONYM_BITMAP_SIZE / 2f, ACRONYM_BITMAP_SIZE / 2f, paint);

        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // 0.4 of 192 gives 76.8-pixel text.
        paint.setTextSize(ACRONYM_BITMAP_SIZE * 0.4f);
        // The baseline is moved down by half the glyph height, so the text sits in the middle.
        float baseline = ACRONYM_BITMAP_SIZE / 2f - (paint.descent() + paint.ascent()) / 2f;
        // With CENTER alignment, x is the middle of the text, not its left edge.
        canvas.drawText(acronym.toString().toUpperCase(Locale.getDefault()), ACRONYM_BITMAP_SIZE / 2f, baseline, paint);
        return bitmap;
    }

    /**
     * Returns null when the code cannot be made, for example for a zero size.
     */
    public static Bitmap createColorQRCodeBitmapFromText(Context context, String text, int width, int height, int foregroundColor, int backgroundColor) {
        try {
            // The margin hint makes the quiet zone one module wide. The writer may return a matrix
            // larger than the requested size, so the sizes below come from the matrix.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {
                for (int x = 0; x < matrixWidth; x++) {
                    // Row-major index, which matches the matrixWidth stride given to setPixels.
                    pixels[y * matrixWidth + x] = matrix.get(x, y) ? foregroundColor : backgroundColor;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
            return bitmap;
        } catch (Exception exception) {
            DebugLog.error("Could not create QR code bitmap: " + exception);
            return null;
        }
    }

    /**
     * Decodes the resource subsampled by the largest power of two that keeps it at least
     * requiredWidth x requiredHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resourceId, int requiredWidth, int requiredHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);

        // For a 4000x3000 resource and 1000x700 required, the sample goes 2 (2000x1500), then 4
        // (1000x750), then stops at 8 because 500 is less than 1000. The result is 1000x750.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, requiredWidth, requiredHeight);
        // Without this reset the second decode would also return only bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

    /**
     * Decodes the image at most MAX_SELECTED_IMAGE_SIDE pixels on its longer side and turns it
     * upright as its EXIF orientation says. Returns null when the image cannot be read.
     */
    public static Bitmap getSizeAndOrientationCorrectedBitmap(Context context, Uri imageUri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Each decode consumes its stream, so the content is opened again for each of the
            // three reads. try-with-resources closes each stream.
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            // A 4000x3000 photo samples at 2 and decodes to 2000x1500, because sampling at 4 would
            // fall below 1024.
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, MAX_SELECTED_IMAGE_SIDE, MAX_SELECTED_IMAGE_SIDE);
            options.inJustDecodeBounds = false;

            Bitmap bitmap;
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            // A stream that is not an image decodes to null.
            if (bitmap == null) {
                return null;
            }

            int orientation;
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
                orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }

            Matrix matrix = new Matrix();
            // Only the three rotations get a transform; mirrored orientations are left as decoded.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            // Continuing the example, 1024 / 2000 gives 0.512, so 2000x1500 becomes 1024x768. The
            // min of 1 keeps small images from being enlarged. Rotation does not change the longer
            // side, so the size before rotation is enough here.
            float scale = Math.min(1f, (float) MAX_SELECTED_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            // An upright image already within bounds is returned as decoded, with no extra copy.
            if (matrix.isIdentity()) {
                return bitmap;
            }
            // Filtering smooths the scaled pixels.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception exception) {
            DebugLog.error("Could not decode image " + imageUri + ": " + exception);
            return null;
        }
    }

    /**
     * Blurs on a background thread (downscaled, then a box blur) and hands the result, sized as
     * the original, to the callback on the main thread.
     */
    public static void getBlurredBitmap(Context context, Bitmap bitmap, OneParameterRunnable<Bitmap> onBlurred) {
        // Bound to the main looper explicitly, so the result reaches the main thread whichever
        // thread calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread. The source bitmap is read there, so it must stay usable
        // until the callback runs.
        new Thread(() -> {
            Bitmap blurredBitmap = blur(bitmap);
            mainHandler.post(() -> onBlurred.run(blurredBitmap));
        }, "BitmapBlur").start();
    }

    private static Bitmap blur(Bitmap bitmap) {
        // The lower bound keeps bitmaps narrower or shorter than four pixels valid.
        int width = Math.max(1, bitmap.getWidth() / BLUR_DOWNSCALE);
        int height = Math.max(1, bitmap.getHeight() / BLUR_DOWNSCALE);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);

        int[] pixels = new int[width * height];
        // One ARGB int per pixel, rows of width ints.
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Three box passes each way come close to a gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            // Each pass writes back into the same array, so the vertical pass blurs the result of
            // the horizontal one.
            boxBlur(pixels, width, height, true);
            boxBlur(pixels, width, height, false);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        // Scaling back up with filtering smooths the result further and gives it the original
        // size.
        return Bitmap.createScaledBitmap(blurred, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * One box blur pass of BLUR_RADIUS along rows (horizontal) or columns, edges clamped.
     */
    private static void boxBlur(int[] pixels, int width, int height, boolean horizontal) {
        // lines is the number of rows or columns; length is the pixel count along each one.
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // The pass writes into pixels while the window still needs the original values, so each
        // line is copied first.
        int[] line = new int[length];
        int window = BLUR_RADIUS * 2 + 1;
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                // Rows use l * width + i; columns step by width from l.
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            int a = 0, r = 0, g = 0, b = 0;
            // The first window spans -6 to 6 with indices clamped to 0, so pixel 0 counts seven
            // times.
            for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                int color = line[Math.min(length - 1, Math.max(0, i))];
                // Channels are summed separately, alpha with an unsigned shift. The largest sum,
                // 13 x 255 = 3315, fits easily.
                a += color >>> 24; r += (color >> 16) & 0xFF; g += (color >> 8) & 0xFF; b += color & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates each average to at most 255, so the shifted channels
                // never overlap.
                pixels[horizontal ? l * width + i : i * width + l] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // After writing position i, the window drops i-6 and adds i+7, so it then covers
                // i+1-6 through i+1+6. Clamping repeats the edge pixels past either end.
                int outgoing = line[Math.max(0, i - BLUR_RADIUS)];
                int incoming = line[Math.min(length - 1, i + BLUR_RADIUS + 1)];
                a += (incoming >>> 24) - (outgoing >>> 24);
                r += ((incoming >> 16) & 0xFF) - ((outgoing >> 16) & 0xFF);
                g += ((incoming >> 8) & 0xFF) - ((outgoing >> 8) & 0xFF);
                b += (incoming & 0xFF) - (outgoing & 0xFF);
            }
        }
    }

    /**
     * Doubles the sample as long as halving again keeps both sides at least the required size. An
     * image already smaller than required gets 1.
     */
    private static int calculateInSampleSize(int width, int height, int requiredWidth, int requiredHeight) {
        int inSampleSize = 1;
        while (width / (inSampleSize * 2) >= requiredWidth && height / (inSampleSize * 2) >= requiredHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
