/*
 * Checks the sound manager and the sound setting. The first test calls SoundManager's static play
 * directly and reads each player's state and the shared currentPriority: a track starts only at or
 * above the current priority, a higher one stops a lower one, the priority falls back to 0 when a
 * track ends, and nothing plays while soundOn is false. The other tests toggle soundOn from the
 * menus, across two "file" starts, and with '4' on the loading screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void playsATrackOnlyAtOrAboveTheCurrentPriorityUntilItEnds() throws Exception {
		final Phone phone = Phone.attract();
		try {
			// exiting is set first, so the players are left to the calls below.
			phone.stop();
			Class<?> sound = phone.gameClass("SoundManager");
			Object[] players = (Object[]) Phone.get(sound, "players");
			for (Object player : players)
				assertNotNull(player);
			// Priority 0 lets the first call start regardless of anything the attract loop played.
			Phone.set(sound, "currentPriority", 0);

			Phone.call(sound, "play", 5); // bumper, 15
			assertEquals(Player.STARTED, ((Player) players[5]).getState());
			assertEquals(15, Phone.get(sound, "currentPriority"));
			Phone.call(sound, "play", 6); // hit, 5: below the bumper's
			// A player left PREFETCHED was never started.
			assertEquals(Player.PREFETCHED, ((Player) players[6]).getState());
			Phone.call(sound, "play", 12); // tilt, 60: stops the bumper
			assertEquals(Player.STARTED, ((Player) players[12]).getState());
			assertFalse(((Player) players[5]).getState() == Player.STARTED);
			phone.waitFor("the end of the tilt sound", 5000, () -> Phone.getInt(sound, "currentPriority") == 0);

			Phone.set(phone.gameClass("GameScreen"), "soundOn", false);
			// With soundOn false, play leaves the player unstarted and the priority at 0.
			Phone.call(sound, "play", 4);
			assertEquals(Player.PREFETCHED, ((Player) players[4]).getState());
			assertEquals(0, Phone.get(sound, "currentPriority"));
		} finally {
			phone.stop();
		}
	}

	@Test
	public void theMenuTurnsSoundOffAndOnAndTheChoiceIsKeptForTheNextStart() throws Exception {
		// Stores are deleted so the first start begins with sound on, as selecting "Sound: on"
		// expects.
		Phone.forgetStores();
		Phone phone = Phone.attract("file");
		try {
			phone.command(Phone.get(phone.screen, "menuCommand"), phone.screen);
			List main = (List) Phone.get(phone.screen, "mainMenu");
			List pause = (List) Phone.get(phone.screen, "pauseMenu");
			phone.shows(main);
			phone.select(main, "Sound: on");
			assertFalse((Boolean) Phone.get(phone.gameClass("GameScreen"), "soundOn"));
			// The toggle relabels both menus: index 2 of the main menu and index 1 of the pause
			// menu.
			assertEquals("Sound: off", main.getString(2));
			assertEquals("Sound: off", pause.getString(1));
		} finally {
			phone.stop();
		}

		// A second start over the same stores must come up with sound still off.
		phone = Phone.attract("file");
		try {
			Class<?> game = phone.gameClass("GameScreen");
			assertFalse((Boolean) Phone.get(game, "soundOn"));
			List main = (List) Phone.get(phone.screen, "mainMenu");
			assertEquals("Sound: off", main.getString(2));
			phone.select(main, "Sound: off");
			assertTrue((Boolean) Phone.get(game, "soundOn"));
			assertEquals("Sound: on", main.getString(2));
		} finally {
			phone.stop();
		}
	}

	@Test
	public void fourOnTheLoadingScreenTurnsSoundOff() throws Exception {
		// Phone is built without attract so the game is still on its loading screen, in LOAD
		// state.
		Phone phone = new Phone("memory");
		try {
			phone.shows(phone.screen);
			assertEquals(Phone.LOAD, phone.state());
			phone.press('4');
			assertFalse((Boolean) Phone.get(phone.gameClass("GameScreen"), "soundOn"));
		} finally {
			phone.stop();
		}
	}
}
