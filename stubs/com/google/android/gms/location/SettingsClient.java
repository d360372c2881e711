// Stand-in for Google Play services' location API, delivering the fixes of Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient
{
	private final LocationManager manager;

	SettingsClient(Context context)
	{
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Succeeds when a provider of one of the requests is enabled; else fails resolvably. */
	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest settings)
	{
		for (LocationRequest request : settings.requests)
			for (String provider : request.providers())
				if (manager.isProviderEnabled(provider))
					return new Task<>(new LocationSettingsResponse(), null);
		return new Task<>(null, new ResolvableApiException());
	}
}
