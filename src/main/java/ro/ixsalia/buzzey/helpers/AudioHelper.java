/*
 * Plays sequences of tones on one shared ToneGenerator and triggers short vibrations. Each tone in
 * a sequence gets its own thread. That thread starts the tone, waits for its length plus its
 * pause, and then starts the thread for the next index. Callers return at once, and tones in one
 * sequence never overlap.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.Arrays;

public abstract class AudioHelper {

    /**
     * Created once when the class loads, on the notification stream at volume 100 out of 100, and
     * shared by every sequence.
     */
    private final static ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

    public static void playTones(ToneDetails... tones){
        playTone(0, tones);
    }

    public static void playTone(ToneDetails toneDetails, int times){
        // A times of 0 plays nothing, and a negative count throws when the array is allocated.
        ToneDetails[] tones = new ToneDetails[times];
        Arrays.fill(tones, toneDetails);

        playTones(tones);
    }

    public static void playTone(int toneId, int durationInMilliseconds, int postTonePauseDuration, int times){
        playTone(new ToneDetails(toneId, durationInMilliseconds, postTonePauseDuration), times);
    }

    public static void playBeepSound(){
        playTone(new ToneDetails(10, 150, 0), 1);
    }

    public static void playSuccessSound(){
        playTones(
            new ToneDetails(10, 100, 0),
            new ToneDetails(12, 100, 0),
                new ToneDetails(10, 100, 0)

        );
    }

    public static void playFailureSound(){
        playTone(19, 100, 0, 2);
    }

    public static void vibrate(Context context, long durationInMilliseconds){
        Vibrator vibrator;

        // API 31 and up get the default vibrator through VibratorManager; older versions ask for
        // it directly by service name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            vibrator = ((VibratorManager)context.getSystemService("vibrator_manager")).getDefaultVibrator();
        else
            vibrator = (Vibrator)context.getSystemService("vibrator");

        if (vibrator != null && vibrator.hasVibrator()) {
            // One-shot effects need API 26; below that the duration-only overload is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(durationInMilliseconds, VibrationEffect.DEFAULT_AMPLITUDE);

                vibrator.vibrate(vibrationEffect);
            } else vibrator.vibrate(durationInMilliseconds);
        }
    }

    public static void vibrate(Context context) {
        vibrate(context, 150);
    }

    // Private ---------------------------------------------------------------------------------------------

    private static void playTone(ToneDetails toneDetails, Runnable onFinishedCallback){
        Thread toneThread = new Thread(() -> {
            toneGenerator.startTone(toneDetails.getTone(), toneDetails.getToneDurationInMilliseconds());

            // If the wait is interrupted, the callback is skipped and the rest of the sequence is
            // dropped.
            try {
                synchronized(toneGenerator)
                {
                    // The wait on the generator's monitor serves as a timed pause. The extra 1 ms
                    // keeps the timeout above 0, because wait(0) would block until notified. A 100
                    // ms tone with no pause waits 101 ms.
                    toneGenerator.wait(toneDetails.getToneDurationInMilliseconds() + toneDetails.getPostTonePauseDurationInMilliseconds() + 1);
                }

                if(onFinishedCallback != null){
                    onFinishedCallback.run();
                }
            } catch (InterruptedException e) {
            }
        });

        toneThread.start();
    }

    private static void playTone(int index, ToneDetails... toneDetails){
        // Stops once index passes the last tone, so an empty array plays nothing.
        if(index < toneDetails.length){
            ToneDetails currentToneDetails = toneDetails[index];

            playTone(currentToneDetails, () ->{
                playTone(index + 1, toneDetails);
            });
        }
    }

    // Inner classes --------------------------------------------------------------------------------

    public static class ToneDetails {
        private final int tone;
        private final int toneDurationInMilliseconds;
        private final int postTonePauseDurationInMilliseconds;

        public ToneDetails(int tone, int toneDurationInMilliseconds, int postTonePauseDurationInMilliseconds){
            this.tone = tone;
            this.toneDurationInMilliseconds = toneDurationInMilliseconds;
            this.postTonePauseDurationInMilliseconds = postTonePauseDurationInMilliseconds;
        }

        // PROPERTIES ---------------------------------------------------------------------------------------

        public int getPostTonePauseDurationInMilliseconds() {
            return postTonePauseDurationInMilliseconds;
        }

        public int getTone() {
            return tone;
        }

        public int getToneDurationInMilliseconds() {
            return toneDurationInMilliseconds;
        }
    }
}
