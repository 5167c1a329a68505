package org.pridazo.compass;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A time zone rule: a standard offset from GMT in minutes, a daylight saving shift in minutes, and
 * start and end rules given as month (1-12, 0 for none), week (1-4, or 5 for last), day of week (0
 * for Sunday) and hour.
 */
public class TimeZone {
	private String mName;
	private int mGmtOffset;
	private int mDstOffset;
	private int mDstStartMonth;
	private int mDstStartWeek;
	private int mDstStartDow;
	private int mDstStartHour;
	private int mDstEndMonth;
	private int mDstEndWeek;
	private int mDstEndDow;
	private int mDstEndHour;
	
	public TimeZone() {
	}
	
	public TimeZone(TimeZone t) {
		mName = t.mName;
		mGmtOffset = t.mGmtOffset;
		mDstOffset = t.mDstOffset;
		mDstStartMonth = t.mDstStartMonth;
		mDstStartWeek = t.mDstStartWeek;
		mDstStartDow = t.mDstStartDow;
		mDstStartHour = t.mDstStartHour;
		mDstEndMonth = t.mDstEndMonth;
		mDstEndWeek = t.mDstEndWeek;
		mDstEndDow = t.mDstEndDow;
		mDstEndHour = t.mDstEndHour;
	}
	
	public TimeZone(DataInputStream in) throws IOException {
		load(in);
	}
	
	/**
	 * Load.
	 */
	private void load(DataInputStream in) throws IOException {
		// Fields are read in the same order save writes them; changing one side breaks existing
		// TimeZone.dat data. An empty name comes back as null.
		mName = restoreNull(in.readUTF());
		// Offsets are signed 16-bit minute counts; the rule fields are signed bytes.
		mGmtOffset = in.readShort();
		mDstOffset = in.readShort();
		mDstStartMonth = in.readByte();
		mDstStartWeek = in.readByte();
		mDstStartDow = in.readByte();
		mDstStartHour = in.readByte();
		mDstEndMonth = in.readByte();
		mDstEndWeek = in.readByte();
		mDstEndDow = in.readByte();
		mDstEndHour = in.readByte();
	}

	/**
	 * Save.
	 */
	public void save(DataOutputStream out) throws IOException {
		// writeUTF cannot take null, so a null name is stored as an empty string and load turns it
		// back into null.
		out.writeUTF(removeNull(mName));
		// writeShort and writeByte keep only 16 or 8 bits, so values outside the short or byte
		// range do not survive a save and load.
		out.writeShort(mGmtOffset);
		out.writeShort(mDstOffset);
		out.writeByte(mDstStartMonth);
		out.writeByte(mDstStartWeek);
		out.writeByte(mDstStartDow);
		out.writeByte(mDstStartHour);
		out.writeByte(mDstEndMonth);
		out.writeByte(mDstEndWeek);
		out.writeByte(mDstEndDow);
		out.writeByte(mDstEndHour);
	}
	
	/**
	 * Load TimeZone objects from embedded TimeZone.dat.
	 */
	public static Vector getZones(Object o, int gmtOffset, int allowedGap) {
		// Records are read until the stream throws; any IOException, not only end of file, ends
		// the list with the zones read so far, and a partial trailing record is dropped.
		InputStream resource = o.getClass().getResourceAsStream("TimeZone.dat");
		DataInputStream in = new DataInputStream(resource);
		Vector zones = new Vector();

		try {
			for (;;) {
				TimeZone tz = new TimeZone(in);
				// Keeps zones whose standard offset is within allowedGap minutes of gmtOffset,
				// inclusive. Example: gmtOffset 120 and gap 90 keep offsets 30 to 210.
				if (Math.abs(gmtOffset - tz.mGmtOffset) <= allowedGap) {
					zones.addElement(tz);
				}
			}
		} catch (IOException e) {
			// End of data.
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}

		return zones;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getStdOffset() {
		return mGmtOffset;
	}
	
	/**
	 * Result is in minutes; the daylight shift is added only when enabled and the date falls
	 * inside the DST window.
	 */
	public int getDstOffset(Date date, boolean isDstEnabled) {
		return mGmtOffset + (isDstEnabled && inDst(date) ? mDstOffset : 0);
	}
		
	/**
	 * Shifts the instant by the total offset. Example: offset 300 with no DST adds 5 hours.
	 */
	public Date getGmt(Date date, boolean isDstEnabled) {
		return new Date(date.getTime() + getDstOffset(date, isDstEnabled)
				* 60000L);
	}
		
	/**
	 * The DST test uses the local standard time (the date less the standard offset), and the result
	 * subtracts the full offset, reversing what getGmt adds.
	 */
	public Date getLocalTime(Date date, boolean dstEnabled)  {
		Date standardTime = new Date(date.getTime() - mGmtOffset * 60000L);
		return new Date(date.getTime() - getDstOffset(standardTime, dstEnabled)
				* 60000L);
	}
	
	/**
	 * Is the specified time in daylight saving?
	 * <p>
	 * A week value of 5 is treated to mean "last week of the month" rather
	 * than "fifth week of the month."
	 */
	public boolean inDst(Date date) {
		// A month of 0 means no DST.
		if (mDstStartMonth == 0 || mDstEndMonth == 0) {
			return false;
		}

		// Boundaries are computed in the year of the given date. The comparisons are strict, so
		// the exact start and end instants count as outside DST.
		long thisTime = date.getTime();
		long startDstTime = getDstDate(date, mDstStartMonth, mDstStartWeek,
				mDstStartDow, mDstStartHour).getTime();
		long endDstTime = getDstDate(date, mDstEndMonth, mDstEndWeek,
				mDstEndDow, mDstEndHour).getTime();

		if (startDstTime < endDstTime) {
			// Northern hemisphere.
			return thisTime > startDstTime && thisTime < endDstTime;
		} else {
			// Southern hemisphere.
			return thisTime > startDstTime || thisTime < endDstTime;
		}
	}
	
	/**
	 * Get the instant that Daylight Saving Time begins in the year of the
	 * specified date, or null if there is none.
	 */
	public Date getDstStart(Date date) {
		if (mDstStartMonth == 0) {
			return null;
		} else {
			return getDstDate(date, mDstStartMonth, mDstStartWeek, mDstStartDow,
					mDstStartHour);
		}
	}
	
	/**
	 * Get the instant that Daylight Saving Time ends in the year of the
	 * specified date, or null if there is none.
	 */
	public Date getDstEnd(Date date) {
		if (mDstEndMonth == 0) {
			return null;
		} else {
			return getDstDate(date, mDstEndMonth, mDstEndWeek, mDstEndDow,
					mDstEndHour);
		}
	}
	
	/**
	 * Return the date in the year of the given time that is given by month,
	 * week, dow, and hour.
	 */
	private Date getDstDate(Date anyTime, int month, int week, int dow, int hour) {
		// Fields are set in the device's default zone, so the month start is local midnight there.
		Calendar cal = Calendar.getInstance();
		cal.setTime(anyTime);
		// Stored months are 1-based; Calendar months are 0-based.
		cal.set(Calendar.MONTH, month-1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		Date monthStart = cal.getTime();

		// The weekday of the 1st of the month, with 0 for Sunday, matching the dow encoding.
		int firstDow = cal.get(Calendar.DAY_OF_WEEK) - 1; // Calendar day of week starts at 1, not 0.
		// Days from the 1st to the first matching weekday. Example: the 1st is a Tuesday (2) and
		// dow is Sunday (0): -2 + 7 = 5, so the 6th.
		int daysToDow = dow - firstDow;
		if (daysToDow < 0) {
			daysToDow += 7;
		}
		
		/*
		 * Add whole weeks to reach the requested week. A week value of 5
		 * starts from the fourth week and is moved forward below when the
		 * following week still falls in the same month.
		 */
		if (week < 5) {
			daysToDow += 7 * (week - 1);
		} else {
			daysToDow += 21;
		}
		// Adds elapsed milliseconds, not calendar days. Example: day offset 26 and hour 2 add (26
		// * 24 + 2) hours to local midnight of the 1st.
		Date dstDate = new Date(monthStart.getTime() + ((daysToDow * 24 + hour) * 3600000L));
		
		// Use the fifth occurrence when it still falls in the same month.
		if (week == 5) {
			// Example: the 1st is a Sunday and dow is Sunday, so week 5 first lands on the 22nd;
			// the 29th is still in a 31-day month and is used.
			Date nextMonth = new Date(dstDate.getTime() + 7 * 86400000L);
			cal.setTime(nextMonth);
			if (cal.get(Calendar.MONTH) == month - 1) {
				dstDate = nextMonth;
			}
		}
		
		return dstDate;
	}

	/**
	 * Convert a null String to empty String.
	 */
	private String removeNull(String s) {
		return s != null ? s : "";
	}
	
	/**
	 * Convert empty String to null String.
	 */
	private String restoreNull(String s) {
		// s must not be null.
		return s.length() > 0 ? s : null;
	}
}
