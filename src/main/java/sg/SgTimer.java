/*
 * Runs the application: it owns the timer and calendar canvases, switches between them through a
 * static Display, and keeps their state in one record of a record store. startApp restores the
 * time, original time, running flag, location name, font index and alarm volume on the first
 * start, creating an empty record when none exists. destroyApp writes the same fields back and
 * stops the timer. show and showAlert need startApp to have set the Display first.
 */
package sg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class SgTimer extends MIDlet {
	private TimerCanvas timerCanvas = new TimerCanvas(this);
    private CalendarCanvas calendarCanvas = new CalendarCanvas(this); 
    private static Display display;  
    
    public static String RECORD_STORE_NAME="SungazingTimer";
    /**
     * Size of the fixed part: two 6-byte time arrays, as 13 / 2 is 6, plus one boolean byte.
     */
    private static final int RECORD_BYTE_SIZE = 13;
    /**
     * Set after the first startApp, so a resume after pauseApp keeps the running state.
     */
    private boolean started;
    
    public void quitApp() {
        try {
			// destroyApp does the saving, so quitting through here persists state before the
			// MIDlet ends.
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
        notifyDestroyed();
    }
   
    protected void startApp() 
    throws MIDletStateChangeException {
        // Store the display object that manages all
        // display updates in the MIDlet.
        display = Display.getDisplay(this);
        
        try {
        	RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME,
        			true);
        	// A first run stores 13 zero bytes and restores nothing, leaving the canvases' own
        	// defaults.
        	if (rs.getNumRecords() == 0) {
        		// Create empty record.
        		byte[] b = new byte[RECORD_BYTE_SIZE];
        		rs.addRecord(b, 0, b.length);
        	} else if (!started) {
        		// Reads the record one below the next ID to be given, the one most recently added.
        		byte[] b = rs.getRecord(rs.getNextRecordID() - 1);

        		ByteArrayInputStream bais = new ByteArrayInputStream(b);
        		DataInputStream dis = new DataInputStream(bais);
        		byte[] time = new byte[RECORD_BYTE_SIZE/2];
        		dis.readFully(time);
        		byte[] originalTime = new byte[RECORD_BYTE_SIZE/2];
        		dis.readFully(originalTime);
        		boolean isRunning = dis.readBoolean();
        		timerCanvas.setTime(time);
        		timerCanvas.setOriginalTime(originalTime);
        		timerCanvas.setRunning(isRunning);
        		// Each trailing field is read only if bytes remain, so a record holding just the
        		// fixed 13 bytes still loads; the order matches destroyApp's writes.
        		if (dis.available() > 0) {
        			String locationCurrentName = dis.readUTF();
        			if (locationCurrentName != null) {
        				calendarCanvas.getLocationCurrent().load(locationCurrentName);
        			}
        		}
        		if (dis.available() > 0) {
        			calendarCanvas.setFontIdx(dis.readInt());
        		}
        		if (dis.available() > 0) {
        			timerCanvas.setAlarmVolume(dis.readInt());
        		}
        	}
        	rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed restore deletes that newest record, and any error in the deletion is
            // ignored.
            try {
            	RecordStore rs2 = RecordStore.openRecordStore(
            			RECORD_STORE_NAME, true);
            	rs2.deleteRecord(rs2.getNextRecordID() - 1);
            	rs2.closeRecordStore();
            } catch (Exception ignore) {
            }
        }
        started = true;
        
        showTimer();
    }
    
	/**
	 * Show timer canvas. 
	 */
    public void showTimer() {
    	show(timerCanvas);
    }
    
    /**
     * Show calendar canvas. 
     */
    public void showCalendar() {
    	show(calendarCanvas);
     
    }

    public static void show(Displayable displayable) { 
        // display is null until the first startApp, so calling show earlier throws a
        // NullPointerException.
        display.setCurrent(displayable);
    }
    
    public static void showAlert(String s, Displayable next) {
        Alert alert = new Alert("Alert");
        alert.setType(AlertType.INFO);
        alert.setString(s);
        display.setCurrent(alert, next);
    }

    /**
     * Nothing is saved on pause; state is written only in destroyApp.
     */
    protected void pauseApp()  {
    }
    
    protected void destroyApp(boolean unconditional) 
	throws MIDletStateChangeException {
        try {
        	// Store data before quit.
        	RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME,
					true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					RECORD_BYTE_SIZE);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(timerCanvas.getTime());
			dos.write(timerCanvas.getOriginalTime());
			dos.writeBoolean(timerCanvas.isRunning());
			dos.writeUTF(calendarCanvas.getLocationCurrent().Name);
			dos.writeInt(calendarCanvas.getFontIdx());
			dos.writeInt(timerCanvas.getAlarmVolume());
			
			byte[] b = baos.toByteArray();
			
			// Overwrites the newest record instead of adding one, keeping the ID that startApp
			// reads.
			rs.setRecord(rs.getNextRecordID() - 1, b, 0, b.length);
			rs.closeRecordStore();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Runs even when the save fails, so the countdown always stops.
        timerCanvas.timerQuit();
    }
}
