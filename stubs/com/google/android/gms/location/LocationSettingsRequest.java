// Stand-in for Google Play services' location API, delivering the fixes of Android's LocationManager.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest
{
	final List<LocationRequest> requests = new ArrayList<>();

	public static class Builder
	{
		private final LocationSettingsRequest request = new LocationSettingsRequest();

		public Builder addLocationRequest(LocationRequest r) { request.requests.add(r); return this; }

		public LocationSettingsRequest build() { return request; }
	}
}
