// Stand-in for Google Play services' location API, delivering the fixes of Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient
{
	// Shared by all clients, so any client can remove updates that another one requested.
	private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
	private final LocationManager manager;

	FusedLocationProviderClient(Context context)
	{
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest of the GPS and network providers' last known fixes, or null. */
	public Task<Location> getLastLocation()
	{
		Location last = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
			if (l != null && (last == null || l.getTime() > last.getTime()))
				last = l;
		}
		return new Task<>(last, null);
	}

	/** Each fix of the request's providers reaches the callback on the looper as a LocationResult. */
	public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
	{
		removeLocationUpdates(callback);
		LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
		listeners.put(callback, listener);
		for (String provider : request.providers())
			if (manager.getAllProviders().contains(provider))
				manager.requestLocationUpdates(provider, request.minTime(), 0, listener, looper);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback)
	{
		LocationListener listener = listeners.remove(callback);
		if (listener != null)
			manager.removeUpdates(listener);
		return new Task<>(null, null);
	}
}
