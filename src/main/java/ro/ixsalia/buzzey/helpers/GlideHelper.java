/*
 * Clears Glide's caches and gives Glide signatures that change once per chosen interval, so images
 * loaded with a policy's signature are fetched again after that interval has passed.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

public abstract class GlideHelper {

    public static void clearCache(Context context) {
        Glide.get(context).clearMemory();
        // Glide requires the disk cache to be cleared off the main thread, so that part runs on a
        // new thread while memory is cleared at once.
        new Thread(() -> {
            Glide.get(context).clearDiskCache();
        }).start();
    }

    public enum CacheExpirationPolicy {
        NO_CACHE(0),
        EVERY_10_SECONDS(10),
        EVERY_30_SECONDS(30),
        EVERY_MINUTE(60),
        EVERY_5_MINUTES(60 * 5),
        EVERY_30_MINUTES(60 * 30),
        EVERY_HOUR(60 * 60),
        EVERY_12_HOURS(60 * 60 * 12),
        EVERY_DAY(60 * 60 * 24),
        EVERY_WEEK(60 * 60 * 24 * 7),
        EVERY_30_DAYS(60 * 60 * 24 * 30);

        //region Constants
        final int numberOfSeconds;
        //endregion

        //region Public Methods
        public ObjectKey signature() {
            // The key is the current time divided by the interval in milliseconds, so it stays
            // equal within one interval and changes at the next; for EVERY_MINUTE, 125000 ms gives
            // 2 until 180000 ms. For NO_CACHE, max(1, 0) avoids dividing by zero and the key
            // changes every millisecond.
            return new ObjectKey(System.currentTimeMillis() / Math.max(1, numberOfSeconds * 1000L));
        }
        //endregion

        //region Initializers
        CacheExpirationPolicy(int seconds) {
            this.numberOfSeconds = seconds;
        }
        //endregion
    }
}
