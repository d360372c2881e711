// Stand-in for Google Play services' location API, delivering the fixes of Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback
{
	public void onLocationResult(LocationResult locationResult) {}
}
