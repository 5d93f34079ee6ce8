package ro.ixsalia.buzzey.views.qr_code_scanner;

import android.content.Context;
import android.hardware.Camera;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

/**
 * A wrapper for a {@link QRCodeReaderView} that keeps track of whether or not the camera feed is
 * too dark for the QR code to be detected (in which case {@link #onFramesTooDark} is called).
 */
public class CustomQRCodeReaderView extends QRCodeReaderView {

    private Runnable onFramesTooDark;
    private int numberOfSuccessiveTooDarkFrames;
    private int numberOfSuccessiveRegularFrames;

    public CustomQRCodeReaderView(Context context, Runnable onFramesTooDark) {
        super(context);
        this.onFramesTooDark = onFramesTooDark;
    }

    // region Contrast safeguards

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The decoder sees every frame first, so the brightness check below can never delay or
        // block a scan.
        super.onPreviewFrame(data, camera);

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                Camera.Size previewSize = parameters.getPreviewSize();

                // Uses the preview size from the camera, not the view size, because the frame data
                // is laid out at the preview resolution.
                int frameBrightness = getFrameAverageBrightness(data, previewSize.width, previewSize.height);
                checkFrameBrightnessThresholds(frameBrightness);
            }
        } catch (Exception ignored) {
            // Brightness checks are best effort and must never break the preview
        }
    }

    /**
     * @return The average brightness (luminance) of the current camera frame.
     */
    private int getFrameAverageBrightness(byte[] frameData, int width, int height) {
        long pixelTotal = 0;
        // Reads only the first width*height bytes. In the NV21 preview layout these are the
        // luminance (Y) plane, so the chroma bytes that follow are left out.
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                // The mask turns the signed Java byte into its 0..255 luminance value.
                pixelTotal += Math.max(0, frameData[i] & 0xFF);
            }
        }

        // The average lies in 0..255. For example, a 640x480 frame has 307200 pixels, so a total
        // of 30720000 averages to 100. A zero-sized preview throws here, and onPreviewFrame
        // swallows the exception.
        return (int) (pixelTotal / (width * height));
    }

    /**
     * Increments the number of successive "dark" or "regular" frames and checks whether {@link #onFramesTooDark} should be called.
     */
    private void checkFrameBrightnessThresholds(int frameBrightness) {
        // The warning fires on the 101st dark frame in a row, because the test below is "greater
        // than", not "at least".
        int numberOfSuccessiveFramesUntilCamerasAreConsideredTooDark = 100; // Cameras will be considered too dark to properly decode QR codes after 100 successive too dark frames
        int numberOfSuccessiveFramesUntilUserWarningIsReset = 10;
        // Brightness is on the 0..255 luminance scale, so any average under 100 counts as a dark
        // frame.
        if (frameBrightness < 100) {
            // Cameras are too dark
            numberOfSuccessiveRegularFrames = 0;
            if ((++numberOfSuccessiveTooDarkFrames) > numberOfSuccessiveFramesUntilCamerasAreConsideredTooDark) {
                // Warn that the cameras are too dark
                if (onFramesTooDark != null) {
                    // The streak is reset before the callback runs, so another warning needs a
                    // fresh run of more than 100 dark frames. With no callback set, the count
                    // keeps growing.
                    numberOfSuccessiveTooDarkFrames = 0;
                    onFramesTooDark.run();
                }
            }
        } else {
            // Cameras are in a regular brightness
            numberOfSuccessiveRegularFrames++;
            // A bright frame clears the dark streak only once this counter has passed 10. Any dark
            // frame resets this counter.
            if (numberOfSuccessiveRegularFrames > numberOfSuccessiveFramesUntilUserWarningIsReset) {
                // It's safe to reset the number of successive too dark frames
                numberOfSuccessiveTooDarkFrames = 0;
            }
        }
    }

    // endregion

}
