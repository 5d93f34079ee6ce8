/*
 * Robolectric shadow that answers the app's static LocationServices calls for a fused location
 * client and a settings client with the ones built by DeviceLocationServices, so no real Play
 * services location code runs.
 */
package ro.ixsalia.buzzey.host;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import playservices.DeviceLocationServices;

/** Hands the app the location service of the host device (stubs/java/playservices), answering from LocationManager. */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return DeviceLocationServices.fusedLocationProviderClient(context);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return DeviceLocationServices.settingsClient(activity);
    }
}
