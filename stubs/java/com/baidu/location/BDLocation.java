/*
 * Stand-in for the Baidu location SDK (LocSDK 3.x): a fix built from an Android Location; the
 * city name comes from the Location's extras under "city". A failed fix has longitude and
 * latitude Double.MIN_VALUE and no city.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String city;

	BDLocation(Location location) {
		if (location == null) {
			latitude = Double.MIN_VALUE;
			longitude = Double.MIN_VALUE;
			city = null;
		} else {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			city = location.getExtras() == null ? null : location.getExtras().getString("city");
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}
}
