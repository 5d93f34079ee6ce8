/*
 * Resolves files in the app's private files and cache directories, writes through a
 * caller-supplied stream callback, reads raw resources as bytes or text, and deletes files by
 * path.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;

import androidx.annotation.RawRes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterReturningRunnable;

/**
 * Helper methods used for storing files and programmatically accessing them.
 */
public abstract class FileHelper {
    public static File getFileWithName(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    public static File getFileWithPath(String path) {
        return new File(path);
    }

    public static File getCacheFileWithName(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * The result is the callback's return value, or false when opening the file or writing throws
     * an IOException. Try-with-resources closes the stream in either case.
     */
    public static boolean writeToFile(File file, OneParameterReturningRunnable<FileOutputStream, Boolean> operation) {
        boolean result = false;

        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            result = operation.run(fileOutputStream);
        }
        catch (IOException ignored) { }

        return result;
    }

    public static byte[] readRawResourceFile(Context context, @RawRes int rawResourceFileId) {
        InputStream inputStream = context.getResources().openRawResource(rawResourceFileId);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] content = null;
        byte[] buffer = new byte[4096];
        int readCount;

        try {
            // The resource is copied in 4KB chunks until read returns -1.
            while ((readCount = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, readCount);
            }
        } catch (IOException e) {
            DebugLog.error("Reading Raw Resource File - Error " + e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                DebugLog.error("Closing Raw Resource File Stream - Error " + e);
            }

            // The bytes are collected in finally, so after a read error the method returns
            // whatever was read before the failure, and an empty resource gives an empty array
            // rather than null.
            content = outputStream.toByteArray();
        }

        return content;
    }

    public static String readTextFromRawResourceFile(Context context, @RawRes int rawResourceFileId) {
        byte[] content = readRawResourceFile(context, rawResourceFileId);
        return TextHelper.fromByteArray(content);
    }

    public static boolean deleteFileWithPath(String path) {
        // File.delete returns false when the file does not exist or cannot be removed, and it
        // removes a directory only if that directory is empty.
        return getFileWithPath(path).delete();
    }
}
