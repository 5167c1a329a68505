/*
 * Lets the user pick a time zone and a daylight-saving mode for a Location shared with the calling
 * screen. The list starts with an Unknown entry, followed by the zones whose standard offset lies
 * within 90 minutes of one estimated from the longitude. OK writes both choices into the Location,
 * saves it and shows the calendar; Back only returns to the parent.
 */
package org.pridazo.compass;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import sg.SgTimer;

public class TimeZoneForm 
extends Form 
implements CommandListener {
	
    private SgTimer sgTimer;
	private Displayable parentDisplayable;
	
	private Location mLocation;
	private ChoiceGroup mTimeZoneChoiceGroup;
	private ChoiceGroup mDstEnabledChoiceGroup;
	private Command mCancelCommand;
	private Command mOkCommand;
	
	private String mDaylightChoices[] = {
			"Automatic",
			"Disabled"
	};
	
	private Vector mTimeZones;
	
	public TimeZoneForm(SgTimer sgTimer, Displayable parentDisplayable, Location location) {
		super("Time Zone");
        this.sgTimer = sgTimer;
        this.parentDisplayable = parentDisplayable;
        this.mLocation = location;
		int timeZoneIndex = -1;
		// Starts at 1 because index 0 of the choice group is Unknown.
		int i = 1;
		
		append(mTimeZoneChoiceGroup = new ChoiceGroup("Time Zone", Choice.EXCLUSIVE));
		mTimeZoneChoiceGroup.append("Unknown", null);
		
		// Minutes of arc divided by 15 give minutes of time, with the sign flipped to match
		// getGmt, which adds the offset to reach GMT: 1800 (30 degrees) gives -120.
		int offset = mLocation.LongMinutes * (-24) / 360;
		mTimeZones = TimeZone.getZones(this, offset, 90);
		for (Enumeration e = mTimeZones.elements(); e.hasMoreElements(); ) {
			TimeZone timeZone = (TimeZone) e.nextElement();
			mTimeZoneChoiceGroup.append(timeZone.getName(), null);
			// Matched by name; if several zones share the name, the last one is selected.
			if (mLocation.timeZone != null
					&& timeZone.getName().equals(mLocation.timeZone.getName())) {
				timeZoneIndex = i;
			}
			i++;
		}
		if (timeZoneIndex > -1) {
			mTimeZoneChoiceGroup.setSelectedIndex(timeZoneIndex, true);
		}
		
		append(mDstEnabledChoiceGroup = new ChoiceGroup("Daylight Saving", Choice.EXCLUSIVE, mDaylightChoices, null));
		// Index 0, Automatic, stands for dstEnabled true.
		mDstEnabledChoiceGroup.setSelectedIndex(mLocation.dstEnabled ? 0 : 1, true);
		
		addCommand(mOkCommand = new Command("OK", Command.OK, 0));
		addCommand(mCancelCommand = new Command("Back", Command.CANCEL, 0));
		setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable screen) {
		if (command == mOkCommand) {
			int index = mTimeZoneChoiceGroup.getSelectedIndex();
			if (index == 0) {
				SgTimer.showAlert(
						"Please select the time zone for this location.", this);
				return;
			}
			
			// Index - 1 skips the Unknown entry, which was rejected above.
			mLocation.timeZone = (TimeZone) mTimeZones
					.elementAt(index - 1);
			mLocation.dstEnabled = mDstEnabledChoiceGroup
					.getSelectedIndex() == 0;
			mLocation.save();

			sgTimer.showCalendar();
			
		} else if (command == mCancelCommand) {
			Display.getDisplay(sgTimer).setCurrent(parentDisplayable);
		}
	}
}
