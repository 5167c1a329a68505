package org.pridazo.astro;

/**
 * A time of day in whole minutes after midnight, or none on a day when the event does not happen.
 */
public class TimeOfDay {
	private int mMinutes = -1;
	
	/**
	 * No time: the event does not happen that day.
	 */
	public TimeOfDay() {
	}
	
	/**
	 * Minutes outside 0..1439 wrap into the day. Example: -5 gives 23:55.
	 */
	public TimeOfDay(int minutes) {
		mMinutes = (minutes % 1440 + 1440) % 1440;
	}
	
	/**
	 * "HH:MM" on the 24-hour clock, or "--:--" when there is no time.
	 */
	public String get24HourTimeString() {
		if (mMinutes < 0) {
			return "--:--";
		}
		StringBuffer sb = new StringBuffer();
		int hour = mMinutes / 60;
		int minute = mMinutes % 60;
		if (hour < 10) sb.append('0');
		sb.append(hour).append(':');
		if (minute < 10) sb.append('0');
		sb.append(minute);
		return sb.toString();
	}
}
