package org.pridazo.compass;

import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import sg.CalendarCanvas;
import sg.SgTimer;

/**
 * Lists the saved locations by name, to select one for the calendar or to delete one.
 */
public class LocationLoad 
extends List 
implements CommandListener {
	
	private CalendarCanvas calendarCanvas;
	private Command mSelectCommand = new Command("Select", Command.OK, 0);
	private Command mDeleteCommand = new Command("Delete", Command.SCREEN, 1);
	private Command mBackCommand = new Command("Back", Command.BACK, 2);
	
	public LocationLoad(CalendarCanvas calendarCanvas) {
		super("Locations", Choice.IMPLICIT);
		this.calendarCanvas = calendarCanvas;
		for (Enumeration e = Location.getNames().elements(); e.hasMoreElements(); ) {
			append((String) e.nextElement(), null);
		}
		// Fire selects as well as the menu's command.
		setSelectCommand(mSelectCommand);
		addCommand(mSelectCommand);
		addCommand(mDeleteCommand);
		addCommand(mBackCommand);
		setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable screen) {
		int index = getSelectedIndex();
		if (command == mBackCommand) {
			SgTimer.show(calendarCanvas);
		} else if (index < 0) {
			// The list is empty: nothing to select or delete.
			return;
		} else if (command == mSelectCommand) {
			Location location = new Location();
			location.load(getString(index));
			calendarCanvas.updateLocation(location);
			SgTimer.show(calendarCanvas);
		} else if (command == mDeleteCommand) {
			Location.delete(getString(index));
			delete(index);
		}
	}
}
