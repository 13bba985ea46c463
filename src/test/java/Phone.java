import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game in the headless emulator, and reaches into the game's classes (which belong
 * to the emulator's class loader) by reflection.
 */
public class Phone {

	/**
	 * These must equal the values the game keeps in its state field; the key codes are negative,
	 * as game-action keys are.
	 */
	static final int LOAD = 0, PLAYING = 1, LOGO = 5, MENU = 12, DEMO = 13, ENTERNAME = 20;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final MIDlet midlet;
	final DisplayAccess display;
	final Object screen;

	/** Starts the MIDlet; rms is "memory", or "file" for stores kept under user.home. */
	Phone(String rms) throws Exception {
		// The game is loaded from target/classes, so the classes must be compiled before the tests
		// run.
		org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "SpaceTaxi"});
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		screen = get(midlet, "screen");
	}

	/** Starts the MIDlet and skips the loading screen and the splash, into the attract loop. */
	static Phone attract() throws Exception {
		return attract("memory");
	}

	static Phone attract(String rms) throws Exception {
		final Phone phone = new Phone(rms);
		phone.waitFor("the attract loop", 60000, () -> {
			int state = phone.state();
			// The lambda presses '5' on every poll while a screen is ready, which skips the
			// loading screen and the splash as soon as each can be left.
			if ((state == LOAD && phone.getInt(phone.screen, "loadProgress") == 100)
					|| (state == LOGO && phone.get(phone.screen, "splashImage") != null))
				phone.press('5');
			// A non-null aboutScreen shows that the menus are being built; the sleep below lets
			// that finish.
			return state == MENU && phone.get(phone.screen, "aboutScreen") != null;
		});
		Thread.sleep(100); // for createMenus to finish
		return phone;
	}

	/** Starts a game with the Start soft key. */
	Object startGame() {
		command(get(screen, "startCommand"), screen);
		waitFor("play", 5000, () -> state() == PLAYING);
		return table();
	}

	/** Deletes the record stores that "file" starts keep. */
	static void forgetStores() {
		// The "file" record stores are kept under this folder.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	/**
	 * Contents are deleted before their folder, since File.delete does not remove a directory that
	 * is not empty.
	 */
	static void delete(File f) {
		File[] inside = f.listFiles();
		if (inside != null)
			for (File g : inside)
				delete(g);
		f.delete();
	}

	/** Chooses an item of a menu, as the phone's select key does. */
	void select(List menu, String item) {
		// If several items match, the last one is chosen; if none matches, the assertion fails.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals(item))
				menu.setSelectedIndex(i, true);
		assertEquals(item, menu.getString(menu.getSelectedIndex()));
		command(List.SELECT_COMMAND, menu);
	}

	/**
	 * This ends the game through its own exiting flag.
	 */
	void stop() {
		set(screen, "exiting", true);
	}

	Object table() {
		return get(screen, "table");
	}

	int state() {
		return getInt(screen, "state");
	}

	/**
	 * The key is pressed and released at once; sync makes the next check see its effect.
	 */
	void press(int key) {
		display.keyPressed(key);
		display.keyReleased(key);
		sync();
	}

	void command(Object command, Object on) {
		display.commandAction((Command) command, (Displayable) on);
		sync();
	}

	/** Waits until the display has dealt with every key and command sent before. */
	void sync() {
		final boolean[] done = {false};
		// callSerially runs after the events queued before it, so the flag turning true means they
		// are done.
		display.getDisplay().callSerially(() -> done[0] = true);
		waitFor("the display's events", 15000, () -> done[0]);
	}

	Displayable current() {
		return display.getCurrent();
	}

	/** Waits for the display to show d, as setCurrent takes effect a little later. */
	void shows(final Object d) {
		waitFor("the display to show " + d, 15000, () -> display.getCurrent() == d);
	}

	Vector commands(Displayable d) {
		return (Vector) call(d, "getCommands");
	}

	/** The messages queued for the title bar, front first. */
	String messages() {
		StringBuilder all = new StringBuilder();
		// Null slots are skipped, and each message ends with '|', as in "WARNING!|".
		for (Object m : (Object[]) get(screen, "messages"))
			if (m != null)
				all.append(m).append('|');
		return all.toString();
	}

	void waitFor(String what, long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms and fails as an assertion after ms milliseconds.
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Field field(Object o, String name) throws NoSuchFieldException {
		// o may be a Class, for a static field. getDeclaredField sees only one class, so the loop
		// climbs the superclasses.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of an object, or a static field when o is the game's class. */
	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object o, String name) {
		// A field that does not hold an Integer throws ClassCastException.
		return (Integer) get(o, name);
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object o, String name, Object... args) {
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods are matched only by name and argument count, so the first overload with
				// that count is the one called.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + name);
	}

	/** One of the game's classes, as the emulator loaded it. */
	Class<?> gameClass(String name) throws ClassNotFoundException {
		// The game's classes belong to the emulator's loader, so the test's own loader would give
		// different classes.
		return Class.forName(name, true, screen.getClass().getClassLoader());
	}
}
