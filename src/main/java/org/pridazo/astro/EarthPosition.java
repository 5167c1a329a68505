package org.pridazo.astro;

/**
 * A place on Earth: latitude and longitude in degrees, north and east positive.
 */
public class EarthPosition {
	private double mLatitude;
	private double mLongitude;
	
	public EarthPosition(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}
}
