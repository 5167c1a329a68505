/*
 * Tests the shipped TimeZone table: daylight time near its switch hours, a southern rule whose
 * summer spans the year's end, offsets taken as GMT minus local time, and the window that getZones
 * applies to standard offsets. Other tests use zone() to pick a shipped zone by name.
 */
package org.pridazo.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class TimeZoneTest {

	/** The shipped zone of that name. */
	public static TimeZone zone(String name) {
		// Under the window rule checked below, 900 minutes either side of offset 0 reaches
		// standard offsets from -900 to 900.
		Vector zones = TimeZone.getZones(new TimeZone(), 0, 900);
		for (int i = 0; i < zones.size(); i++) {
			if (((TimeZone) zones.elementAt(i)).getName().equals(name)) {
				return (TimeZone) zones.elementAt(i);
			}
		}
		throw new AssertionError("no zone " + name);
	}

	static Date date(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear zeroes seconds and milliseconds, so equal arguments make equal Dates, which the
		// assertEquals on getLocalTime needs.
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTime();
	}

	@Test
	public void northernRuleStartsAndEndsOnTheLastSunday() {
		// 2026: March has five Sundays, the last on the 29th; October four, the last on the 25th.
		TimeZone london = zone("London");
		assertFalse(london.inDst(date(2026, 3, 29, 0, 30)));
		assertTrue(london.inDst(date(2026, 3, 29, 1, 30)));
		assertTrue(london.inDst(date(2026, 10, 25, 1, 30)));
		assertFalse(london.inDst(date(2026, 10, 25, 2, 30)));
		// The offset is the whole of GMT minus local time in minutes, daylight hour included; with
		// DST disabled London falls back to its standard 0.
		assertEquals(-60, london.getDstOffset(date(2026, 7, 1, 12, 0), true));
		assertEquals(0, london.getDstOffset(date(2026, 7, 1, 12, 0), false));
	}

	@Test
	public void southernRuleSpansTheNewYear() {
		TimeZone sydney = zone("Sydney");
		assertTrue(sydney.inDst(date(2026, 1, 15, 12, 0)));
		assertFalse(sydney.inDst(date(2026, 7, 15, 12, 0)));
		assertTrue(sydney.inDst(date(2026, 12, 15, 12, 0)));
		assertEquals(-660, sydney.getDstOffset(date(2026, 1, 15, 12, 0), true));
		// DST ends on Sunday 5 April 2026 at 03:00 local; 00:00 GMT that day is 10:00 standard time.
		assertEquals(date(2026, 4, 5, 10, 0), sydney.getLocalTime(date(2026, 4, 5, 0, 0), true));
	}

	@Test
	public void getZonesKeepsShippedZonesWithinTheGap() {
		// With offsets as GMT minus local, the window is -780 to -600: Sydney's -600 and
		// Nuku'alofa's -780 sit on its edges, and Adelaide's -570 lies outside.
		Vector zones = TimeZone.getZones(new TimeZone(), -690, 90);
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < zones.size(); i++) {
			TimeZone zone = (TimeZone) zones.elementAt(i);
			assertTrue(Math.abs(zone.getStdOffset() + 690) <= 90);
			names.append(zone.getName()).append(',');
		}
		assertTrue(names.toString(), names.toString().indexOf("Sydney,") >= 0);
		assertTrue(names.toString(), names.toString().indexOf("Nuku'alofa,") >= 0);
		assertFalse(names.toString(), names.toString().indexOf("Adelaide,") >= 0);
	}
}
