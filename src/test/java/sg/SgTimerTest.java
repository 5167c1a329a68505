/*
 * Drives the MIDlet end to end inside one shared MicroEmulator host. Each test relaunches it
 * through its Exit command, waits for screens by polling, fires commands by calling the screen's
 * own listener, and reads the timer's private state by reflection. Record stores outlive every
 * relaunch within the run, so saved timer settings and locations carry from test to test; for this
 * reason the location tests pick entries by name and count relative to what the store already
 * holds.
 */
package sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.pridazo.compass.Location;
import org.pridazo.compass.LocationLoad;
import org.pridazo.compass.TimeZoneForm;
import org.pridazo.compass.TimeZoneTest;

/**
 * Runs the MIDlet in MicroEmulator's headless host and drives its screens as a user does.
 */
public class SgTimerTest {

	@BeforeClass
	public static void startHost() throws Exception {
		// Headless mode lets the emulator start without a display; the system class loader gives
		// the MIDlet's classes the test's own loader, so casts such as (SgTimer) succeed.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "sg.SgTimer"});
		await(TimerCanvas.class);
	}

	/** Exit through the timer's command, then start the MIDlet again in the same host. */
	private static TimerCanvas restart() throws Exception {
		SgTimer midlet = (SgTimer) MIDletBridge.getCurrentMIDlet();
		// The timer is shown first so that await finds it even when a test ended on another
		// screen.
		midlet.showTimer();
		command(await(TimerCanvas.class), "Exit");
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// The old instance is kept to tell the relaunch apart: the loop waits until the current
		// MIDlet is an SgTimer other than that one.
		while (!(MIDletBridge.getCurrentMIDlet() instanceof SgTimer) || MIDletBridge.getCurrentMIDlet() == midlet) {
			Thread.sleep(20);
		}
		return (TimerCanvas) await(TimerCanvas.class);
	}

	private static Displayable await(Class type) throws Exception {
		// Polls up to 200 times at 20 ms, about four seconds, for the current screen to be of that
		// type, then fails with AssertionError.
		for (int i = 0; i < 200; i++) {
			Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("not shown: " + type.getName());
	}

	/** Invokes the screen's command of that label as the phone's menu does. */
	private static void command(Displayable screen, String label) throws Exception {
		// getCommands is not public on Displayable, so it is opened by reflection.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(screen);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) screen).commandAction(c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's runtime class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String status(TimerCanvas timer) throws Exception {
		// The state byte indexes this array, so its order has to match the timer's state numbers 0
		// to 3.
		return new String[] {"STOPPED", "RUNNING", "PAUSED", "ALARM"}[((Byte) field(timer, "state")).intValue()];
	}

	/** The alarm's player once it plays; the first one takes a while to open the synthesizer. */
	private static Player playing(TimerCanvas timer) throws Exception {
		for (int i = 0; i < 200; i++) {
			Player player = (Player) field(timer, "player");
			// A player that exists but has not yet started counts as not playing, so the loop
			// keeps waiting.
			if (player != null && player.getState() == Player.STARTED) {
				return player;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("alarm not playing");
	}

	private static String time(byte[] time) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < time.length; i++) {
			// Each byte is appended in decimal, so six one-digit values read as, say, "000012"; a
			// byte above 9 adds two characters.
			sb.append(time[i]);
		}
		return sb.toString();
	}

	/** A new start with the countdown set by the keys: the cursor starts on the tens of seconds. */
	private static TimerCanvas timerSetTo(int seconds) throws Exception {
		TimerCanvas timer = restart();
		command(timer, "Reset timer");
		// All six digits are zeroed, and 6 moves the cursor from the tens to the units of seconds,
		// so each 2 adds one second and twelve presses carry into the tens.
		timer.setTime(new byte[6]);
		timer.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < seconds; i++) {
			timer.keyPressed(Canvas.KEY_NUM2);
		}
		return timer;
	}

	private static CalendarCanvas calendar() throws Exception {
		((SgTimer) MIDletBridge.getCurrentMIDlet()).showCalendar();
		return (CalendarCanvas) await(CalendarCanvas.class);
	}

	/** The strings that the canvas paints, in order. */
	private static Vector paintedText(CalendarCanvas canvas) {
		final Vector text = new Vector();
		// Only drawString records anything; the colour, rectangle and font calls do nothing, so
		// the Vector holds just the painted text in order.
		canvas.paint(new Graphics() {
			public void setColor(int red, int green, int blue) {
			}
			public void fillRect(int x, int y, int width, int height) {
			}
			public void setFont(Font font) {
			}
			public void drawString(String s, int x, int y, int anchor) {
				text.addElement(s);
			}
		});
		return text;
	}

	private static void fill(Form form, String[] values) {
		// Fills the form's first items in order; each has to be a TextField or the cast fails.
		for (int i = 0; i < values.length; i++) {
			((TextField) form.get(i)).setString(values[i]);
		}
	}

	private static void choose(Choice choice, String name) {
		for (int i = 0; i < choice.size(); i++) {
			if (choice.getString(i).equals(name)) {
				// Every entry with that label gets selected; a label not in the list leaves the
				// selection unchanged.
				choice.setSelectedIndex(i, true);
			}
		}
	}

	private static Location saved(String name, String zone) {
		Location location = new Location();
		location.Name = name;
		// Every saved location gets 3610 and 1496 minutes, shown as 60°10' and 24°56'; later
		// changes to the returned object reach the store only through the calendar or another
		// save.
		location.LatMinutes = 3610;
		location.LongMinutes = 1496;
		location.timeZone = TimeZoneTest.zone(zone);
		location.save();
		return location;
	}

	@Test
	public void setCountdownWithCarryButNotWhileCounting() throws Exception {
		TimerCanvas timer = timerSetTo(12);
		assertEquals("000012", time(timer.getTime()));
		// LEFT moves the cursor to the tens and UP adds ten, taking 12 to 22.
		timer.keyPressed(timer.getKeyCode(Canvas.LEFT));
		timer.keyPressed(timer.getKeyCode(Canvas.UP));
		assertEquals("000022", time(timer.getTime()));
		timer.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(100);
		timer.keyPressed(Canvas.KEY_NUM5);
		// The 2 pressed after starting and pausing leaves the count at 21.
		timer.keyPressed(Canvas.KEY_NUM2);
		assertEquals("PAUSED", status(timer));
		assertEquals("000021", time(timer.getTime()));
	}

	@Test
	public void startPauseResume() throws Exception {
		TimerCanvas timer = timerSetTo(30);
		command(timer, "Start/Stop");
		Thread.sleep(1500);
		assertEquals("RUNNING", status(timer));
		// About 1.5 s after the start the count has fallen from 30 to 28; the 1.2 s pause that
		// follows leaves it there.
		assertEquals("000028", time(timer.getTime()));
		timer.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(1200);
		assertEquals("PAUSED", status(timer));
		assertEquals("000028", time(timer.getTime()));
		timer.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(500);
		assertEquals("RUNNING", status(timer));
		assertEquals("000027", time(timer.getTime()));

		// The platform pauses and resumes the MIDlet, as for a call; the countdown goes on.
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// Pausing and resuming the MIDlet in turn leaves the state and the count as they were.
		access.pauseApp();
		access.startApp();
		assertEquals("RUNNING", status(timer));
		assertEquals("000027", time(timer.getTime()));
	}

	@Test
	public void alarmAtZeroSilencedByKeyAndReset() throws Exception {
		TimerCanvas timer = timerSetTo(2);
		timer.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(1500);
		assertEquals("ALARM", status(timer));
		playing(timer);
		// While the alarm sounds the display is back at the set 2 seconds; 3 leaves the alarm on,
		// and only 1 stops it and drops the player.
		assertEquals("000002", time(timer.getTime()));
		timer.keyPressed(Canvas.KEY_NUM3);
		assertEquals("ALARM", status(timer));
		timer.keyPressed(Canvas.KEY_NUM1);
		assertEquals("STOPPED", status(timer));
		assertEquals(null, field(timer, "player"));

		timer.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(200);
		command(timer, "Reset timer");
		assertFalse(timer.isRunning());
		assertEquals("000002", time(timer.getTime()));

		// A countdown of zero reaches the alarm within 300 ms of the start and shows 000000.
		timer = timerSetTo(0);
		timer.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(300);
		assertEquals("ALARM", status(timer));
		assertEquals("000000", time(timer.getTime()));
		timer.keyPressed(Canvas.KEY_NUM1);
	}

	@Test
	public void alarmVolumeStepsWithinBounds() throws Exception {
		TimerCanvas timer = restart();
		timer.setAlarmVolume(98);
		timer.keyPressed(Canvas.KEY_NUM3);
		assertEquals(100, timer.getAlarmVolume());
		timer.keyPressed(Canvas.KEY_NUM9);
		// From 100 one press of 9 lowers the volume by 4; the press of 3 at 98 ends on 100, no
		// higher.
		assertEquals(96, timer.getAlarmVolume());
	}

	@Test
	public void exitSavesAndStartRestoresPaused() throws Exception {
		TimerCanvas timer = timerSetTo(40);
		timer.setAlarmVolume(100);
		timer.keyPressed(Canvas.KEY_NUM9);
		timer.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(1500);
		timer.keyPressed(Canvas.KEY_NUM5);
		// Whatever count remains after about 1.5 s has to return after the relaunch, together with
		// the original 40, the volume of 96 and the font index.
		String left = time(timer.getTime());
		CalendarCanvas calendar = calendar();
		command(calendar, "Change font (#)");
		int font = calendar.getFontIdx();

		timer = restart();
		assertEquals(left, time(timer.getTime()));
		assertEquals("000040", time(timer.getOriginalTime()));
		// isRunning stays true for a paused countdown; only status tells PAUSED from RUNNING.
		assertTrue(timer.isRunning());
		assertEquals("PAUSED", status(timer));
		assertEquals(96, timer.getAlarmVolume());
		assertEquals(font, calendar().getFontIdx());
	}

	@Test
	public void calendarRowsKeysAndFonts() throws Exception {
		restart();
		((TimerCanvas) await(TimerCanvas.class)).keyPressed(Canvas.KEY_NUM0);
		CalendarCanvas calendar = (CalendarCanvas) await(CalendarCanvas.class);
		calendar.updateLocation(saved("Helsinki", "Helsinki"));
		Vector first = paintedText(calendar);
		assertEquals("Helsinki 60°10' 24°56'", first.elementAt(0));
		// The first painted string is the location's toString; each row ends in a digit followed
		// by three times, the last in brackets.
		assertTrue(((String) first.elementAt(1)).matches(".*\\d \\d\\d:\\d\\d \\d\\d:\\d\\d \\(\\d\\d:\\d\\d\\)"));

		// DOWN scrolls one row, so the old second row moves to the top; RIGHT, then UP and LEFT,
		// bring back the first view exactly.
		calendar.keyPressed(calendar.getKeyCode(Canvas.DOWN));
		assertEquals(first.elementAt(2), paintedText(calendar).elementAt(1));
		calendar.keyPressed(calendar.getKeyCode(Canvas.RIGHT));
		Vector page = paintedText(calendar);
		calendar.keyPressed(calendar.getKeyCode(Canvas.UP));
		calendar.keyPressed(calendar.getKeyCode(Canvas.LEFT));
		assertEquals(first, paintedText(calendar));
		// After one press of 8 per painted line past the header, the row that RIGHT put on top
		// sits one line lower.
		for (int i = 1; i < first.size(); i++) {
			calendar.keyPressed(Canvas.KEY_NUM8);
		}
		assertEquals(page.elementAt(1), paintedText(calendar).elementAt(2));

		calendar.setFontIdx(4);
		calendar.keyPressed(Canvas.KEY_POUND);
		command(calendar, "Change font (#)");
		// Two steps from index 4, one by # and one by the command, wrap round to 0.
		assertEquals(0, calendar.getFontIdx());
		calendar.keyPressed(Canvas.KEY_NUM0);
		await(TimerCanvas.class);
		command(calendar(), "Back (0)");
		await(TimerCanvas.class);
	}

	@Test
	public void addLocation() throws Exception {
		CalendarCanvas calendar = calendar();
		command(calendar, "Add location");
		Form form = (Form) await(LocationForm.class);
		// A new location form opens empty, and Ok on empty fields brings up an alert instead of
		// the zone form.
		assertEquals("", ((TextField) form.get(0)).getString());
		command(form, "Ok");
		assertEquals("Please fill all fields.", ((Alert) await(Alert.class)).getString());

		fill(form, new String[] {"Sydney", "-33", "52", "151", "12"});
		command(form, "Ok");
		Form zoneForm = (Form) await(TimeZoneForm.class);
		ChoiceGroup zones = (ChoiceGroup) zoneForm.get(0);
		// Unknown is not accepted: OK answers with an alert, and the same zone form is used again
		// for the real choice.
		choose(zones, "Unknown");
		command(zoneForm, "OK");
		await(Alert.class);
		choose(zones, "Sydney");
		choose((ChoiceGroup) zoneForm.get(1), "Automatic");
		command(zoneForm, "OK");

		await(CalendarCanvas.class);
		assertEquals("Sydney -33°52' 151°12'", paintedText(calendar).elementAt(0));
		Location stored = new Location();
		stored.load("Sydney");
		// -33 degrees and 52 minutes give -(33 * 60 + 52) = -2032 minutes, and the Automatic
		// choice stores dstEnabled as true.
		assertEquals(-2032, stored.LatMinutes);
		assertEquals("Sydney", stored.timeZone.getName());
		assertTrue(stored.dstEnabled);
	}

	@Test
	public void editSouthWestLocationOrGoBack() throws Exception {
		CalendarCanvas calendar = calendar();
		Location lima = saved("Lima", "Bogota");
		lima.LatMinutes = -723;
		lima.LongMinutes = -4622;
		calendar.updateLocation(lima);
		command(calendar, "Edit location");
		Form form = (Form) await(LocationForm.class);
		// -723 and -4622 minutes show as -12° 3' and -77° 2': the sign sits on the degrees and the
		// minutes stay unsigned.
		String[] shown = {"Lima", "-12", "3", "-77", "2"};
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], ((TextField) form.get(i)).getString());
		}
		command(form, "Back");
		await(CalendarCanvas.class);

		command(calendar, "Edit location");
		((TextField) form.get(2)).setString("4");
		command(form, "Ok");
		Form zoneForm = (Form) await(TimeZoneForm.class);
		ChoiceGroup zones = (ChoiceGroup) zoneForm.get(0);
		// The zone form opens on the location's own zone.
		assertEquals("Bogota", zones.getString(zones.getSelectedIndex()));
		command(zoneForm, "OK");
		await(CalendarCanvas.class);
		Location stored = new Location();
		stored.load("Lima");
		assertEquals(-724, stored.LatMinutes);
		assertEquals(-4622, stored.LongMinutes);

		// Less than a degree south: the form shows "-0" degrees and saves the sign back.
		lima.LatMinutes = -13;
		calendar.updateLocation(lima);
		command(calendar, "Edit location");
		command(form, "Ok");
		command((Form) await(TimeZoneForm.class), "OK");
		await(CalendarCanvas.class);
		stored.load("Lima");
		assertEquals(-13, stored.LatMinutes);
	}

	@Test
	public void currentLocationSurvivesExit() throws Exception {
		// The calendar's current location, name and zone alike, survives exit and relaunch.
		calendar().updateLocation(saved("Vantaa", "Helsinki"));
		restart();
		Location current = calendar().getLocationCurrent();
		assertEquals("Vantaa", current.Name);
		assertEquals("Helsinki", current.timeZone.getName());
	}

	@Test
	public void selectLocation() throws Exception {
		saved("Oulu", "Helsinki");
		saved("Turku", "Helsinki");
		saved("Espoo", "Helsinki");
		command(calendar(), "Select location");
		List list = (List) await(LocationLoad.class);
		// Chosen by name, since the list also holds locations saved by earlier tests in this run.
		choose(list, "Turku");
		command(list, "Select");
		assertEquals("Turku", ((CalendarCanvas) await(CalendarCanvas.class)).getLocationCurrent().Name);
		restart();
		assertEquals("Turku", calendar().getLocationCurrent().Name);
	}

	@Test
	public void deleteLocation() throws Exception {
		saved("Rome", "Paris");
		saved("Milan", "Paris");
		saved("Turin", "Paris");
		command(calendar(), "Delete location");
		List list = (List) await(LocationLoad.class);
		// The size is read first because the shared store also holds other tests' locations;
		// Delete removes one entry from the list at once and, as the relaunch shows, from the
		// store.
		int count = list.size();
		choose(list, "Milan");
		command(list, "Delete");
		assertEquals(count - 1, list.size());
		command(list, "Back");
		await(CalendarCanvas.class);
		restart();
		Vector names = Location.getNames();
		assertFalse(names.contains("Milan"));
		assertTrue(names.contains("Rome") && names.contains("Turin"));
	}
}
