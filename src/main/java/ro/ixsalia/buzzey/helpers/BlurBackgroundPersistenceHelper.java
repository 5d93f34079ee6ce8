package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ro.ixsalia.buzzey.components.DebugLog;

/**
 * Keeps blurred screen backgrounds as PNG files in the cache directory, one file per key.
 */
public abstract class BlurBackgroundPersistenceHelper {

    public static File getBlurBackgroundFile(Context context, int key) {
        return new File(context.getCacheDir(), "blur_background_" + key + ".png");
    }

    /**
     * A failed write is logged and leaves no partial file behind.
     */
    public static void saveBlurBackgroundBitmapToFile(Context context, Bitmap bitmap, int key) {
        File file = getBlurBackgroundFile(context, key);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw new IOException("bitmap compression failed");
            }
        } catch (IOException exception) {
            DebugLog.error("Could not save blur background " + file + ": " + exception);
            file.delete();
        }
    }
}
