package org.pridazo.compass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.pridazo.astro.EarthPosition;

/**
 * A named place in minutes of arc, north and east positive, with its time zone. Saved locations
 * are kept one to a record, by name, in a record store of their own.
 */
public class Location {
	private static final String RECORD_STORE_NAME = "SungazingLocations";
	
	public String Name = "";
	public short LatMinutes;
	public short LongMinutes;
	public TimeZone timeZone;
	public boolean dstEnabled;
	
	/**
	 * Degrees carry the sign; minutes come back without it. Example: -33°52' gives -33 and 52.
	 */
	public int getLatDegs() {
		return LatMinutes / 60;
	}
	
	public int getLatMins() {
		return Math.abs(LatMinutes % 60);
	}
	
	public int getLongDegs() {
		return LongMinutes / 60;
	}
	
	public int getLongMins() {
		return Math.abs(LongMinutes % 60);
	}
	
	/**
	 * Stores this location, replacing a stored location of the same name.
	 */
	public void save() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(Name);
			dos.writeShort(LatMinutes);
			dos.writeShort(LongMinutes);
			dos.writeBoolean(dstEnabled);
			timeZone.save(dos);
			byte[] b = baos.toByteArray();
			
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			int id = find(rs, Name);
			if (id > 0) {
				rs.setRecord(id, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the stored location of that name into this one; an unknown name changes nothing.
	 */
	public void load(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			int id = find(rs, name);
			if (id > 0) {
				DataInputStream dis = read(rs, id);
				Name = dis.readUTF();
				LatMinutes = dis.readShort();
				LongMinutes = dis.readShort();
				dstEnabled = dis.readBoolean();
				timeZone = new TimeZone(dis);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the stored location of that name.
	 */
	public static void delete(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			int id = find(rs, name);
			if (id > 0) {
				rs.deleteRecord(id);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Names of the stored locations.
	 */
	public static Vector getNames() {
		Vector names = new Vector();
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				names.addElement(read(rs, re.nextRecordId()).readUTF());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return names;
	}
	
	/**
	 * Record id of the stored location of that name, or 0 when there is none.
	 */
	private static int find(RecordStore rs, String name)
	throws RecordStoreException, IOException {
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		while (re.hasNextElement()) {
			int id = re.nextRecordId();
			if (name.equals(read(rs, id).readUTF())) {
				return id;
			}
		}
		return 0;
	}
	
	private static DataInputStream read(RecordStore rs, int id) throws RecordStoreException {
		return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
	}
	
	/**
	 * Takes over all of other's values.
	 */
	public void updateLocation(Location other) {
		Name = other.Name;
		LatMinutes = other.LatMinutes;
		LongMinutes = other.LongMinutes;
		timeZone = new TimeZone(other.timeZone);
		dstEnabled = other.dstEnabled;
	}
	
	/**
	 * With no zone the offset is 0.
	 */
	public Date getGmt(Date date) {
		return timeZone != null ? timeZone.getGmt(date, dstEnabled) : date;
	}
	
	public int getDstOffset(Date date) {
		return timeZone != null ? timeZone.getDstOffset(date, dstEnabled) : 0;
	}
	
	public EarthPosition getEarthPosition() {
		return new EarthPosition(LatMinutes / 60.0, LongMinutes / 60.0);
	}
	
	/**
	 * The name, then latitude and longitude in degrees and minutes. Example: "Sydney -33°52' 151°12'".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(Name);
		appendDegMins(sb.append(' '), LatMinutes);
		appendDegMins(sb.append(' '), LongMinutes);
		return sb.toString();
	}
	
	private static void appendDegMins(StringBuffer sb, short minutes) {
		if (minutes < 0) sb.append('-');
		int abs = Math.abs(minutes);
		sb.append(abs / 60).append('°');
		if (abs % 60 < 10) sb.append('0');
		sb.append(abs % 60).append('\'');
	}
}
