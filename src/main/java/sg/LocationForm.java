/*
 * Edits the name and coordinates of a Location passed in at construction, showing each coordinate
 * as a degrees field and a minutes field. init must run before each display to copy the Location
 * into the fields. OK requires every field, combines each pair into signed minutes of arc, writes
 * them into the Location and moves on to TimeZoneForm, which finishes and saves; Back returns to
 * the parent without writing.
 */
package sg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.pridazo.compass.Location;
import org.pridazo.compass.TimeZoneForm;

public class LocationForm extends Form implements CommandListener {
	
	private SgTimer sgTimer;
	private Displayable parentDisplayable;
	
	private Location location;
	/**
	 * The maximum sizes limit the name to 10 characters, degrees to 3 and minutes to 2 characters.
	 */
	private TextField nameField = new TextField("Location name:", "", 10, TextField.ANY);
	private TextField latDegField = new TextField("Latitude °:", "", 3, TextField.NUMERIC);
	private TextField latMinField = new TextField ("Latitude ':", "", 2, TextField.NUMERIC);
	private TextField longDegField = new TextField("Longitude °:", "", 3, TextField.NUMERIC);
	private TextField longMinField = new TextField ("Longitude ':", "", 2, TextField.NUMERIC);
	
	public LocationForm(SgTimer sgTimer, Displayable parentDisplayable, Location location) {
		super("Location");
		this.sgTimer = sgTimer;
		this.parentDisplayable = parentDisplayable;
		this.location = location;
		append(nameField);
		append(latDegField);
		append(latMinField);
		append(longDegField);
		append(longMinField);
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Back", Command.CANCEL, 2));
		setCommandListener(this);
	}
	
	public void init() {
		nameField.setString(location.Name);
		latDegField.setString(String.valueOf(location.getLatDegs()));
		latMinField.setString(String.valueOf(location.getLatMins()));
		longDegField.setString(String.valueOf(location.getLongDegs()));
		longMinField.setString(String.valueOf(location.getLongMins()));
		// Within a degree of the equator or meridian the degrees are 0, and only "-0" keeps the sign.
		if (location.LatMinutes < 0 && location.getLatDegs() == 0) latDegField.setString("-0");
		if (location.LongMinutes < 0 && location.getLongDegs() == 0) longDegField.setString("-0");
	}
	
	public void commandAction(Command command, Displayable screen) {
		// Commands are told apart by type, since neither is kept in a field.
		switch (command.getCommandType()) {
		case Command.CANCEL:
			Display.getDisplay(sgTimer).setCurrent(parentDisplayable);
			break;
		case Command.OK:
			String name = nameField.getString();
			String latDegStr = latDegField.getString();
			String latMinStr = latMinField.getString();
			String longDegStr = longDegField.getString();
			String longMinStr = longMinField.getString();
			
			// Any empty field shows an alert and leaves the Location unchanged.
			if (name.length() <= 0
					|| latDegStr.length() <= 0 || latMinStr.length() <= 0
					|| longDegStr.length() <= 0 || longMinStr.length() <= 0) {
				SgTimer.showAlert("Please fill all fields.", this);
				return;
			}
			
			short latMin = readMin(latDegStr, latMinStr);
			short longMin = readMin(longDegStr, longMinStr);
			
			// These writes happen before the time zone step, so leaving TimeZoneForm with Back
			// keeps them in memory without the save that its OK performs.
			location.Name = name; 
			location.LatMinutes = latMin;
			location.LongMinutes = longMin; 
			// A new form each time, so its zone list follows the longitude just entered; with this
			// form as parent, its Back returns here.
			TimeZoneForm timeZoneForm = new TimeZoneForm(sgTimer, this, location);
			Display.getDisplay(sgTimer).setCurrent(timeZoneForm);
		}
	}

	private short readMin(String degStr, String minStr) {
		// Combines both fields into minutes of arc. Example: 52 and 30 give 3150. The minutes take
		// the sign of the degrees, so -33 and 52 give -2032. Totals above 32767 wrap in the cast.
		int min = Short.parseShort(minStr);
		if (degStr.charAt(0) == '-') min = -min;
		return (short)(60 * Short.parseShort(degStr) + min);
	}
}
