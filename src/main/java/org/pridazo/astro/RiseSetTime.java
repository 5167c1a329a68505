package org.pridazo.astro;

import java.util.Date;

/**
 * The sun's rise, set and transit on the location's local day that holds a given instant, after
 * NOAA's solar calculations. CLDC has no arc functions, so only sin, cos, tan and sqrt are used.
 */
public class RiseSetTime {
	private static final double RAD = Math.PI / 180;
	
	/**
	 * At rise and set the sun's centre is 0.833 degrees below the horizon, for refraction and the
	 * disc's radius.
	 */
	private static final double SIN_HORIZON = Math.sin(-0.833 * RAD);
	
	private EarthPosition mPosition;
	private int mDstOffset;
	/** Julian day at 0h GMT of the local date. */
	private double mJulianDay;
	/** Set by sunAt: the equation of time in minutes and the sun's declination. */
	private double mEquationOfTime;
	private double mSinDeclination;
	private double mCosDeclination;
	
	private TimeOfDay mRiseTime;
	private TimeOfDay mSetTime;
	private TimeOfDay mTransitTime;
	
	/**
	 * dstOffset is in minutes, GMT minus local time, as TimeZone.getDstOffset gives it.
	 */
	public RiseSetTime(Date gmt, int dstOffset, EarthPosition position) {
		mPosition = position;
		mDstOffset = dstOffset;
		// Local time is GMT minus the offset. Days count from 1970-01-01, Julian day 2440587.5.
		mJulianDay = Math.floor((gmt.getTime() - dstOffset * 60000L) / 86400000.0) + 2440587.5;
		
		// Mean noon in minutes after 0h GMT, moved by whole days so that it falls on the local day.
		double noon = 720 - 4 * position.getLongitude();
		noon -= 1440 * Math.floor((noon - dstOffset) / 1440);
		sunAt(noon);
		double transit = noon - mEquationOfTime;
		sunAt(transit);
		transit = noon - mEquationOfTime;
		mTransitTime = toLocal(transit);
		
		mRiseTime = riseOrSet(noon, transit, -1);
		mSetTime = riseOrSet(noon, transit, 1);
	}
	
	/**
	 * The rise (sign -1) or set (sign 1), found from the transit and refined once at the first
	 * estimate.
	 */
	private TimeOfDay riseOrSet(double noon, double transit, int sign) {
		sunAt(transit);
		double hourAngle = hourAngle();
		if (hourAngle < 0) {
			return new TimeOfDay();
		}
		sunAt(transit + sign * 4 * hourAngle);
		hourAngle = hourAngle();
		if (hourAngle < 0) {
			return new TimeOfDay();
		}
		return toLocal(noon - mEquationOfTime + sign * 4 * hourAngle);
	}
	
	/**
	 * Local time of day, rounded to the minute, of minutes after 0h GMT.
	 */
	private TimeOfDay toLocal(double gmtMinutes) {
		return new TimeOfDay((int) Math.floor(gmtMinutes - mDstOffset + 0.5));
	}
	
	/**
	 * Computes the equation of time and the declination at minutes after 0h GMT.
	 */
	private void sunAt(double minutes) {
		// Julian centuries since J2000.0.
		double t = (mJulianDay + minutes / 1440 - 2451545) / 36525;
		double meanLong = (280.46646 + t * (36000.76983 + t * 0.0003032)) * RAD;
		double meanAnomaly = (357.52911 + t * (35999.05029 - t * 0.0001537)) * RAD;
		double eccentricity = 0.016708634 - t * (0.000042037 + t * 0.0000001267);
		double center = Math.sin(meanAnomaly) * (1.914602 - t * (0.004817 + t * 0.000014))
				+ Math.sin(2 * meanAnomaly) * (0.019993 - t * 0.000101)
				+ Math.sin(3 * meanAnomaly) * 0.000289;
		double omega = (125.04 - 1934.136 * t) * RAD;
		double apparentLong = (meanLong / RAD + center - 0.00569 - 0.00478 * Math.sin(omega)) * RAD;
		double obliquity = (23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
				+ 0.00256 * Math.cos(omega)) * RAD;
		
		mSinDeclination = Math.sin(obliquity) * Math.sin(apparentLong);
		mCosDeclination = Math.sqrt(1 - mSinDeclination * mSinDeclination);
		
		double y = Math.tan(obliquity / 2);
		y *= y;
		mEquationOfTime = 4 / RAD * (y * Math.sin(2 * meanLong)
				- 2 * eccentricity * Math.sin(meanAnomaly)
				+ 4 * eccentricity * y * Math.sin(meanAnomaly) * Math.cos(2 * meanLong)
				- 0.5 * y * y * Math.sin(4 * meanLong)
				- 1.25 * eccentricity * eccentricity * Math.sin(2 * meanAnomaly));
	}
	
	/**
	 * The hour angle of rise and set in degrees, or -1 when the sun stays below or above the
	 * horizon all day.
	 */
	private double hourAngle() {
		double latitude = mPosition.getLatitude() * RAD;
		double cosHourAngle = (SIN_HORIZON - Math.sin(latitude) * mSinDeclination)
				/ (Math.cos(latitude) * mCosDeclination);
		if (cosHourAngle > 1 || cosHourAngle < -1) {
			return -1;
		}
		// Arc cosine by bisection: cos falls from 1 to -1 on 0..180 degrees.
		double low = 0;
		double high = 180;
		for (int i = 0; i < 30; i++) {
			double middle = (low + high) / 2;
			if (Math.cos(middle * RAD) > cosHourAngle) {
				low = middle;
			} else {
				high = middle;
			}
		}
		return (low + high) / 2;
	}
	
	public TimeOfDay getRiseTime() {
		return mRiseTime;
	}
	
	public TimeOfDay getSetTime() {
		return mSetTime;
	}
	
	public TimeOfDay getTransitTime() {
		return mTransitTime;
	}
}
