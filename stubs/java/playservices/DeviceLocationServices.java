// Stand-in for the Google Play services location service (the fused location provider and the location
// settings check), a program on the device that this machine lacks; the client library itself
// (com.google.android.gms:play-services-location) is the real one. Only the members the app calls are
// answered, from Android's own LocationManager: requestLocationUpdates(LocationRequest, LocationCallback,
// Looper) and removeLocationUpdates(LocationCallback) of FusedLocationProviderClient, and
// checkLocationSettings of SettingsClient (succeeds while location is on, else fails with a resolution that
// opens the system's location settings).
package playservices;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DeviceLocationServices {

    /** The listener given to LocationManager for each LocationCallback, so it can be removed again. */
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private DeviceLocationServices() {}

    public static FusedLocationProviderClient fusedLocationProviderClient(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return client(FusedLocationProviderClient.class, (method, args) -> {
            if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                // Throws SecurityException without the location permission, as the fused provider does.
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
                }
                // Only GPS_PROVIDER is asked, at the request's interval with no minimum distance,
                // and the request's other settings such as priority are ignored; the real fused
                // provider also draws on network sources.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ((LocationRequest) args[0]).getIntervalMillis(), 0, listener, (Looper) args[2]);
                listeners.put(callback, listener);
                return Tasks.forResult(null);
            }
            if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                LocationListener listener = listeners.remove(args[0]);
                if (listener != null) {
                    locationManager.removeUpdates(listener);
                }
                return Tasks.forResult(null);
            }
            // Any other member, such as getLastLocation, throws UnsupportedOperationException
            // here, whereas the real client answers it.
            throw new UnsupportedOperationException(method.getName());
        });
    }

    public static SettingsClient settingsClient(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return client(SettingsClient.class, (method, args) -> {
            if (method.getName().equals("checkLocationSettings")) {
                // Only whether GPS_PROVIDER is enabled is checked, and the settings request passed
                // in is ignored; the real check weighs the device's settings against that request.
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        ? Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)))
                        : Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null,
                                PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE))));
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    private interface Calls {
        Object answer(Method method, Object[] args);
    }

    private static <T> T client(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            return calls.answer(method, args == null ? new Object[0] : args);
        }));
    }
}
