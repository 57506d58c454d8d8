import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone of the tests: starts the MIDlet in MicroEmulator without a window, as its README
 * says, and works its screens, commands and keys as a user would.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Strategy2 midlet;

	Phone(Strategy2 midlet) {
		this.midlet = midlet;
	}

	/** Starts the MIDlet from its class, with the JAR's manifest as its properties. */
	static Phone start() {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "memory", "--propertiesjad",
				"target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "Strategy2" });
		MIDlet now = MIDletBridge.getCurrentMIDlet();
		if (!(now instanceof Strategy2) || now == before) {
			throw new AssertionError("the MIDlet did not start");
		}
		return new Phone((Strategy2) now);
	}

	/** Starts and goes straight to the main menu, past the splash screens. */
	static Phone atMenu() {
		Phone phone = start();
		phone.midlet.setScreen(4);
		phone.waitFor(4);
		return phone;
	}

	/** Main menu > play > the campaign (89) or two players (70). */
	void openPlay(int mode) {
		select(93);
		waitFor(10);
		select(mode);
		waitFor(mode == 89 ? 21 : 24);
	}

	/** From there a new game, past the question that a save raises, to the list of levels or maps. */
	void newGame(int list) {
		select(71);
		if (midlet.screenState != list) {
			waitFor(list + 1);
			command(98);
		}
		waitFor(list);
	}

	/** A new campaign on the level, up to its first banner. */
	void startLevel(int index) {
		openPlay(89);
		newGame(22);
		selectIndex(index);
		waitFor(12);
		waitState(5);
	}

	/** Past the banner and the messages, into play. */
	void pastBriefing() {
		pastText();
		waitState(6);
	}

	/** Presses 5 until the text panel is left: a message may be typed out before the first key. */
	void pastText() {
		key('5');
		while (midlet.currentState == 1) {
			key('5');
		}
	}

	/** Game menu > quit: back at the main menu. */
	void quitGame() {
		key(SOFT_LEFT);
		waitFor(13);
		command(98);
		waitFor(4);
	}

	void stop() {
		GameCanvas canvas = Strategy2.getGameCanvas(midlet);
		if (canvas != null) {
			canvas.active = false;
		}
		try {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the screen is showing and the display has caught up with it. */
	void waitFor(int screen) {
		long end = System.currentTimeMillis() + 20000;
		while (midlet.screenState != screen) {
			sleepUntil(end, "screen " + screen + ", still on " + midlet.screenState);
		}
		settle();
	}

	/** Runs after every event queued so far, setCurrent among them. */
	void settle() {
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		long end = System.currentTimeMillis() + 5000;
		while (!done[0]) {
			sleepUntil(end, "the event queue");
		}
	}

	/** Waits until the game is in the state. */
	void waitState(int state) {
		long end = System.currentTimeMillis() + 20000;
		while (midlet.currentState != state) {
			sleepUntil(end, "state " + state + ", still in " + midlet.currentState);
		}
	}

	private static void sleepUntil(long end, String what) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out waiting for " + what);
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	/** Picks the entry of the current list that shows the string. */
	void select(int text) {
		List list = (List) current();
		for (int index = 0; index < list.size(); index++) {
			if (list.getString(index).equals(Strategy2.getString(text))) {
				list.setSelectedIndex(index, true);
				midlet.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + Strategy2.getString(text));
	}

	void selectIndex(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	/** Gives the command of the current screen whose label is the string. */
	void command(int label) {
		settle();
		Displayable displayable = current();
		try {
			Method method = Displayable.class.getDeclaredMethod("getCommands");
			method.setAccessible(true);
			Vector commands = (Vector) method.invoke(displayable);
			for (int index = 0; index < commands.size(); index++) {
				Command command = (Command) commands.elementAt(index);
				if (command.getLabel().equals(Strategy2.getString(label))) {
					midlet.commandAction(command, displayable);
					return;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no command " + Strategy2.getString(label));
	}

	/** Presses a key on the game canvas and waits until the game has taken it. */
	void key(int code) {
		((GameCanvas) current()).keyPressed(code);
		long end = System.currentTimeMillis() + 10000;
		while (((Integer) get("keyCode")).intValue() != 0) {
			sleepUntil(end, "key " + code);
		}
		settle();
	}

	void keys(int code, int times) {
		for (int count = 0; count < times; count++) {
			key(code);
		}
	}

	/** Calls one of the MIDlet's own methods, private ones too. */
	Object call(String name, Object... args) {
		Method[] methods = Strategy2.class.getDeclaredMethods();
		for (int index = 0; index < methods.length; index++) {
			if (methods[index].getName().equals(name)) {
				try {
					methods[index].setAccessible(true);
					return methods[index].invoke(midlet, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	Object get(String name) {
		try {
			Field field = Strategy2.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(midlet);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, int value) {
		try {
			Field field = Strategy2.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(midlet, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
