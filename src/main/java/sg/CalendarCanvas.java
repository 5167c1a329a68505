/*
 * Shows a scrolling table of days for one location. The top row holds the location, and each row
 * below gives a date and the rise, set and transit times from RiseSetTime, built from that
 * location's GMT time, DST offset and earth position for the row's date. Arrow keys move the first
 * day by one day or by a screenful, and commands open location screens, switch fonts or return to
 * the timer. LocationForm edits locationCurrent in place, and SgTimer reads its name and the font
 * index to persist them.
 */
package sg;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.pridazo.astro.RiseSetTime;
import org.pridazo.compass.Location;
import org.pridazo.compass.LocationLoad;

public class CalendarCanvas extends Canvas implements CommandListener {

	private static final long MILLIS_IN_HOUR = 1000*60*60;   
	private static final long MILLIS_IN_DAY = MILLIS_IN_HOUR*24;

	/**
	 * Cycled by nextFont in this order; fontIdx 2, the starting value, is plain medium.
	 */
	private Font[] fontArr = {
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE),
			Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE)
		};
	private int fontIdx = 2;
	
    private SgTimer sgTimer;
    private Location locationCurrent = new Location();
    private LocationForm locationForm;
    private Calendar calendarFirstRow;
    private Command backCommand = new Command ("Back (0)", Command.CANCEL, 0);
    private Command locationAddCommand = new Command("Add location", Command.OK, 0);
    private Command locationSelectCommand = new Command("Select location", Command.OK, 0);
    private Command locationEditCommand = new Command("Edit location", Command.OK, 0);
    private Command locationDeleteCommand = new Command("Delete location", Command.OK, 0);
    private Command nextFontCommand = new Command("Change font (#)", Command.OK, 0);
    /**
     * Days shown below the name row, set on each paint and used as the page step for LEFT and
     * RIGHT; it stays 0 until the first paint.
     */
    private int linesPerScreen;
    
    /**
     * Constructor
     */
    public CalendarCanvas(SgTimer sgTimer) {
    	this.sgTimer = sgTimer;
    	// The form gets this canvas's Location object, so its edits land directly in
    	// locationCurrent.
    	locationForm = new LocationForm(sgTimer, this, locationCurrent);

    	addCommand(backCommand);
    	addCommand(locationAddCommand);
    	addCommand(locationSelectCommand);
    	addCommand(locationEditCommand);
    	addCommand(locationDeleteCommand);
    	addCommand(nextFontCommand);
    	setCommandListener(this);
    	
		calendarFirstRow = Calendar.getInstance();
    }
    
    /**
     * Paint.
     */
    protected void paint(Graphics g) {
    	int canvasW = getWidth();
    	int canvasH = getHeight(); 
    	
    	g.setColor(255, 255, 255); // White 
    	g.fillRect(0, 0, canvasW, canvasH);
    	
    	Font font = fontArr[fontIdx];
    	g.setFont(font);
    	g.setColor(0, 0, 0); 
    	g.drawString(locationCurrent.toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
    	
    	// Defensive copy
    	Calendar c = Calendar.getInstance(calendarFirstRow.getTimeZone());
    	// addDay changes the Calendar it is given, so the loop must step a copy or
    	// calendarFirstRow would move on every paint.
    	c.setTime(calendarFirstRow.getTime());
    	
    	int fontH = font.getHeight();
    	boolean showYear  = true;
    	boolean showMonth = true;
    	
    	// Measured with sample rows: the year is dropped first, then the month, while the day is
    	// always drawn even if the row still does not fit.
    	int canvasContentWidth = font.stringWidth("2010-01-01 12:12 12:12 (12:12)");
    	if (canvasContentWidth > canvasW) {
    		showYear = false;
    		canvasContentWidth = font.stringWidth("01-01 12:12 12:12 (12:12)");
    		if (canvasContentWidth > canvasW) {
    			showMonth = false;
    		}
    	}
    	// Row 0 is the location line, so rows 1 to rowCount - 1 hold days: a 320-pixel canvas with
    	// 16-pixel rows gives 20 rows and 19 days.
    	int rowCount = canvasH / fontH;
    	linesPerScreen = rowCount - 1;
    	for (int i=1; i<rowCount; ++i) {
    		int y = i*fontH;
    		RiseSetTime riseSetTime = new RiseSetTime(locationCurrent.getGmt(c.getTime()), 
    				locationCurrent.getDstOffset(c.getTime()), locationCurrent.getEarthPosition());
    		StringBuffer sb = new StringBuffer();
    		sb.append(getDateStr(c, showYear, showMonth)).append(" ");
    		sb.append(riseSetTime.getRiseTime().get24HourTimeString()).append(" ");
    		sb.append(riseSetTime.getSetTime().get24HourTimeString()).append(" ");
    		sb.append("(").append(riseSetTime.getTransitTime().get24HourTimeString()).append(")");
    		g.drawString(sb.toString(), 0, y, Graphics.TOP | Graphics.LEFT);
    		c = addDay(c, 1);
    	}
    }
    
    /**
     * Add day totime. 
     */
    private Calendar addDay(Calendar c, int dayCount) {
    	// Steps by whole 24-hour blocks of milliseconds, not calendar fields; a negative count
    	// moves back. The same Calendar is changed and returned.
    	Date date = c.getTime();
    	long millis = date.getTime();
    	millis = millis + MILLIS_IN_DAY*dayCount;
    	date.setTime(millis);
    	c.setTime(date);
    	return c; 
     }    
    
    
    /**
     * Get Date string. 
     */
    private String getDateStr(Calendar c, boolean showYear, boolean showMonth) {
    	// Month and day are zero-padded to two digits and the year is not: 5 March 2010 gives
    	// 2010-03-05, 03-05 or 05 as fields are hidden.
    	int day = c.get(Calendar.DAY_OF_MONTH);
    	StringBuffer sb = new StringBuffer();
    	
		if (showYear) {
    		int year = c.get(Calendar.YEAR);
    		sb.append(year).append('-');
    	}
    	if (showMonth) {
    		int month = (c.get(Calendar.MONTH)+1);
                if (month < 10) sb.append('0');
    		sb.append(month).append('-');
    	}
    	if (day < 10) sb.append('0');
    	sb.append(day);
    	return sb.toString();
    }
    
    /**
     * Command action.
     */
	public void commandAction(Command command, Displayable screen) {
		if (command == locationAddCommand) {
			// Only the name is cleared, so the form opens with the current coordinates as the
			// start of the new location.
			locationCurrent.Name = "";
			locationForm.init();
			SgTimer.show(locationForm);
		} else if ((command == locationSelectCommand) || (command == locationDeleteCommand)) {
			// Both commands lead to the same LocationLoad screen, built fresh each time with this
			// canvas.
			LocationLoad locationLoad = new LocationLoad(this);
			SgTimer.show(locationLoad);
		} else if (command == locationEditCommand) {
			locationForm.init();
			SgTimer.show(locationForm);
		} else if (command == backCommand) {
			sgTimer.showTimer();
		} else if (command == nextFontCommand) {
			nextFont();
		}
	}

    protected void keyPressed(int keyCode) {
		// The helper returns a game action or, for # and 0, the key code itself, so both kinds of
		// value share this switch.
		final int sgGameAction = SgActionUtil.getSgGameAction(this, keyCode);
        switch(sgGameAction) {
        case Canvas.UP:
                calendarFirstRow = addDay(calendarFirstRow, -1);
        	break;
        case Canvas.DOWN:
                calendarFirstRow = addDay(calendarFirstRow, 1);
        	break;
        case Canvas.LEFT:
                calendarFirstRow = addDay(calendarFirstRow, -linesPerScreen);
        	break;
        case Canvas.RIGHT:
                calendarFirstRow = addDay(calendarFirstRow, linesPerScreen);
        	break;
        case Canvas.KEY_POUND:
        	nextFont();
        	break;
        case Canvas.KEY_NUM0:
        	sgTimer.showTimer();
        	break;
        }
        // Repaints after every key, even one that matched no case.
        repaint();
    }

    /** 
     * Next font. 
     */
    private void nextFont() {
    	++fontIdx;
    	// Wraps from the last font back to the first.
    	if (fontIdx >= fontArr.length) fontIdx = 0;
    }
    
    /**
     * Update location. 
     */
    public void updateLocation(Location other){
    	// locationCurrent is never reassigned, so LocationForm keeps editing the object drawn
    	// here.
    	locationCurrent.updateLocation(other);
    }
    
    /** Get locationCurrent */
    public Location getLocationCurrent() { return this.locationCurrent; }

	/** Get fontIdx */
	public int getFontIdx() { return this.fontIdx; }

	/** Set fontIdx */
	public void setFontIdx(int fontIdx) { this.fontIdx = fontIdx; }
}
