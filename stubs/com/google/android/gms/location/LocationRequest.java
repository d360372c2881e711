// Stand-in for Google Play services' location API, delivering the fixes of Android's LocationManager.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 1;
	private long interval, fastestInterval = -1;
	private int priority;

	public void setInterval(long millis) { interval = millis; }

	public void setFastestInterval(long millis) { fastestInterval = millis; }

	public void setPriority(int priority) { this.priority = priority; }

	/** The shortest time between fixes: the fastest interval, else the interval. */
	long minTime() { return fastestInterval >= 0 ? fastestInterval : interval; }

	/** High accuracy adds GPS to the network provider. */
	String[] providers()
	{
		return priority == PRIORITY_HIGH_ACCURACY ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
			: new String[] {LocationManager.NETWORK_PROVIDER};
	}
}
