/*
 * Checks RiseSetTime by building each row from a Location, the way the calendar joins them, and
 * comparing the formatted rise, set and transit times within one minute.
 */
package org.pridazo.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.pridazo.compass.Location;
import org.pridazo.compass.TimeZoneTest;

public class RiseSetTimeTest {

	private static Location location(int lat, int lon, String zone) {
		Location location = new Location();
		location.LatMinutes = (short) lat;
		location.LongMinutes = (short) lon;
		location.dstEnabled = true;
		location.timeZone = TimeZoneTest.zone(zone);
		return location;
	}

	/** As CalendarCanvas joins them for one row. */
	private static RiseSetTime row(Location location, Date day) {
		return new RiseSetTime(location.getGmt(day), location.getDstOffset(day), location.getEarthPosition());
	}

	/** Within a minute of the expected "HH:MM". */
	private static void assertNear(String expected, TimeOfDay actual) {
		String s = actual.get24HourTimeString();
		// Reads "HH:MM" by character position, so a "--:--" time throws NumberFormatException
		// here, and times on either side of midnight count as 1439 minutes apart, not 1.
		int minutes = Integer.parseInt(s.substring(0, 2)) * 60 + Integer.parseInt(s.substring(3));
		int diff = Math.abs(minutes - (Integer.parseInt(expected.substring(0, 2)) * 60
				+ Integer.parseInt(expected.substring(3))));
		assertTrue(expected + " but " + s, diff <= 1);
	}

	@Test
	public void helsinkiMidsummerInDaylightTime() {
		RiseSetTime times = row(location(3610, 1496, "Helsinki"), new Date(1782043200000L)); // 2026-06-21 12:00
		assertNear("03:55", times.getRiseTime());
		assertNear("22:51", times.getSetTime());
		assertNear("13:23", times.getTransitTime());
	}

	@Test
	public void polarNightHasNoRiseOrSet() {
		// 4179 minutes is 69°39' north; with the sun's declination near its winter low of about
		// -23.4°, the cosine of the hour angle comes out near 1.12, above 1, so hourAngle gives -1
		// for both rise and set while the transit is still computed.
		RiseSetTime times = row(location(4179, 1137, "Paris"), new Date(1797508800000L)); // 2026-12-17 12:00
		assertEquals("--:--", times.getRiseTime().get24HourTimeString());
		assertEquals("--:--", times.getSetTime().get24HourTimeString());
		assertNear("11:41", times.getTransitTime());
	}
}
