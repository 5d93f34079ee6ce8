/*
 * Tags Crashlytics reports with the current user and restaurant, read from the shared User and
 * RestaurantTableSession, and records non-fatal errors.
 */
package ro.ixsalia.buzzey.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;

public abstract class CrashlyticsHelper {

    public static void assignCurrentUser() {
        // The Crashlytics user ID comes from the UUID, while the separate "UserId" key holds
        // getUserId.
        FirebaseCrashlytics.getInstance().setUserId(User.getSharedUser().getUUID());
        FirebaseCrashlytics.getInstance().setCustomKey("UserId", User.getSharedUser().getUserId());
    }

    public static void assignCurrentRestaurant() {
        FirebaseCrashlytics.getInstance().setCustomKey("RestaurantId", RestaurantTableSession.getSharedSession().getRestaurantId());
    }

    public static void logCustomError(String id, String message) {
        // Records a non-fatal exception whose message joins the two parts, so id "A" and message
        // "B" give "A: B".
        FirebaseCrashlytics.getInstance().recordException(new Exception(String.format("%1$s: %2$s", id, message)));
    }

}
