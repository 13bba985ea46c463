/*
 * Drives the menus and the high-score table through the real game loop in the emulator. gameOver
 * forces a final drain from a started game. The first test uses it across two MIDlet starts with
 * "file" record stores, so the second start reads the scores and initials the first one stored.
 * The second test walks the main and pause menus and the help and about screens, and ends by
 * choosing Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	/** Ends the game on its last ball with the given score, as a drained ball does. */
	static void gameOver(Phone phone, int score) throws Exception {
		Object table = phone.startGame();
		// The loop is paused and given 50 ms before the table's fields are written, so no frame
		// runs while they change. Unpausing then lets the loop find the ball at row 290 with one
		// life left; ballY is kept in 1/1024-pixel units, as 290 << 10 shows.
		Phone.set(phone.screen, "paused", true);
		Thread.sleep(50);
		Phone.set(table, "score", score);
		Phone.set(table, "lives", 1);
		Phone.set(table, "ballY", 290 << 10);
		Phone.set(table, "running", true);
		Phone.set(phone.screen, "paused", false);
		// The game leaves PLAYING by itself once the loop drains the last ball. Which state
		// follows depends on the score, as the first test checks.
		phone.waitFor("the end of the game", 15000, () -> phone.state() != Phone.PLAYING);
	}

	@Test
	public void aHighScoreTakesThreeInitialsGoesInAtItsRankAndIsKeptForTheNextStart() throws Exception {
		// The stores are deleted first, so the second start below can read only what this game
		// saves.
		Phone.forgetStores();
		Phone phone = Phone.attract("file");
		try {
			gameOver(phone, 60000);
			assertEquals(Phone.ENTERNAME, phone.state());
			// initials is the screen's own array, so each key press below shows up in it without
			// reading the field again.
			char[] initials = (char[]) Phone.get(phone.screen, "initials");
			int[] keys = {'3', Phone.DOWN, '5', '1'};
			for (int key : keys)
				phone.press(key);
			assertEquals("back from the first character to the last", "C\u00c9A", new String(initials));
			int[] more = {'3', '3', Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.FIRE, '3'};
			for (int key : more)
				phone.press(key);
			assertEquals("CAB", new String(initials));
			assertEquals(Phone.ENTERNAME, phone.state());
			// With three initials set, '5' ends the entry and returns to the attract loop's MENU
			// state.
			phone.press('5');
			assertEquals(Phone.MENU, phone.state());
			// phone is reassigned after the try, so the lambda needs this final copy.
			final Phone entered = phone;
			entered.waitFor("the demo after the initials", 15000, () -> entered.state() == Phone.DEMO);
		} finally {
			phone.stop();
		}

		// A second start over the same stores shows that the new entry was saved.
		phone = Phone.attract("file");
		try {
			String[] names = (String[]) Phone.get(phone.screen, "highScoreNames");
			int[] scores = (int[]) Phone.get(phone.screen, "highScores");
			// 60000 ties ABC's score, and the new entry lands one rank above it at index 4. That
			// pushes ABC to 5 and 50000 to 6, and index 9 now holds the tenth score, 20000.
			assertEquals("a tie goes ahead of the older score", "CAB", names[4]);
			assertEquals(60000, scores[4]);
			assertEquals("ABC", names[5]);
			assertEquals(60000, scores[5]);
			assertEquals(50000, scores[6]);
			assertEquals(20000, scores[9]);
			List main = (List) Phone.get(phone.screen, "mainMenu");
			final Phone demo = phone;
			phone.waitFor("the demo", 15000, () -> demo.state() == Phone.DEMO);
			// Choosing High scores from the menu during the demo must bring back the game screen
			// in MENU state.
			phone.command(Phone.get(phone.screen, "menuCommand"), phone.screen);
			phone.select(main, "High scores");
			phone.shows(phone.screen);
			assertEquals(Phone.MENU, phone.state());

			// 19990 is below the tenth score of 20000, so no initials are asked for.
			gameOver(phone, 19990);
			assertEquals("below the tenth score: straight back to the attract loop", Phone.MENU, phone.state());
			phone.shows(phone.screen);
			phone.waitFor("the demo after a low score", 15000, () -> demo.state() == Phone.DEMO);
			// The next game must still launch. '5' shows the ball, holding '5' pulls the plunger,
			// and letting go launches it.
			Object table = phone.startGame();
			phone.press('5');
			phone.waitFor("the ball shown", 5000, () -> !(Boolean) Phone.get(demo.screen, "ballReady"));
			// keyPressed alone holds the key down, unlike press, which releases it at once.
			phone.display.keyPressed('5');
			phone.waitFor("the plunger pulled", 5000, () -> (Boolean) Phone.get(demo.screen, "plungerHeld"));
			phone.display.keyReleased('5');
			phone.waitFor("the next game's ball launched", 5000, () -> (Boolean) Phone.get(table, "running"));
		} finally {
			phone.stop();
		}
	}

	@Test
	public void theMenusLeadToEveryScreenAndBack() throws Exception {
		final Phone phone = Phone.attract();
		try {
			List main = (List) Phone.get(phone.screen, "mainMenu");
			List pause = (List) Phone.get(phone.screen, "pauseMenu");
			Object menu = Phone.get(phone.screen, "menuCommand");
			phone.command(menu, phone.screen);
			phone.shows(main);
			phone.command(Phone.get(phone.screen, "backCommand"), main);
			phone.shows(phone.screen);
			phone.command(menu, phone.screen);
			// Score and lives are spoiled on the current table before Start game, so the asserts
			// below prove that starting resets them to 3 lives and 0 points.
			Phone.set(phone.table(), "score", 999);
			Phone.set(phone.table(), "lives", 1);
			phone.select(main, "Start game");
			phone.shows(phone.screen);
			assertEquals(Phone.PLAYING, phone.state());
			Object table = phone.table();
			assertEquals(3, Phone.getInt(table, "lives"));
			assertEquals(0, Phone.getInt(table, "score"));
			Phone.set(table, "score", 1234);
			// The menu soft key during play opens the pause menu, and Continue must keep the
			// score.
			phone.command(menu, phone.screen);
			phone.shows(pause);
			phone.command(Phone.get(phone.screen, "continueCommand"), pause);
			phone.shows(phone.screen);
			assertEquals(Phone.PLAYING, phone.state());
			assertEquals(1234, Phone.getInt(table, "score"));

			phone.command(menu, phone.screen);
			Object help = Phone.get(phone.screen, "helpScreen");
			phone.select(pause, "Instructions");
			phone.shows(help);
			Vector lines = (Vector) Phone.get(help, "lines");
			Font font = (Font) Phone.get(help, "font");
			for (Object line : lines)
				assertTrue(line + " is too wide", font.stringWidth((String) line) <= 113);
			// A fresh HelpScreen, made through the emulator's class loader, checks the wrapping
			// rule on text of its own.
			Object wide = phone.gameClass("HelpScreen").getConstructor(String.class).newInstance("Wide");
			Phone.call(wide, "setText", "Antidisestablishmentarianism here\nAntidisestablishmentarianism");
			assertEquals("a word wider than a line has one to itself",
					"[Antidisestablishmentarianism, here, Antidisestablishmentarianism]", Phone.get(wide, "lines").toString());
			int page = Phone.getInt(help, "visibleLines");
			// '8' scrolls down by a whole page, visibleLines.
			phone.press('8');
			assertEquals(page, Phone.getInt(help, "scrollOffset"));
			for (int i = 0; i < lines.size(); i++)
				phone.press(Phone.DOWN);
			// Scrolling stops at lines.size() - page + 1. For 20 lines and a page of 8 that is 13.
			int last = lines.size() - page + 1;
			assertEquals("the last page still shows the last line", last, Phone.getInt(help, "scrollOffset"));
			// '2' pages back up by the same amount. UP, pressed as often as there are lines, stops
			// at 0.
			phone.press('2');
			assertEquals(last - page, Phone.getInt(help, "scrollOffset"));
			for (int i = 0; i < lines.size(); i++)
				phone.press(Phone.UP);
			assertEquals(0, Phone.getInt(help, "scrollOffset"));
			phone.command(Phone.get(phone.screen, "backCommand"), help);
			phone.shows(pause);

			Object about = Phone.get(phone.screen, "aboutScreen");
			phone.select(pause, "About");
			phone.shows(about);
			assertTrue(((Vector) Phone.get(about, "lines")).size() > 1);
			phone.command(Phone.get(phone.screen, "backCommand"), about);
			phone.shows(pause);

			// Restart from the pause menu leaves play for the attract loop's MENU state.
			phone.select(pause, "Restart");
			phone.shows(phone.screen);
			assertEquals(Phone.MENU, phone.state());
			phone.command(menu, phone.screen);
			phone.shows(main);

			// Exit is sent without Phone.command's sync. The test waits instead for the game's
			// exiting flag and for the emulator to switch its current MIDlet away from this one.
			main.setSelectedIndex(5, true);
			assertEquals("Exit", main.getString(5));
			phone.display.commandAction(List.SELECT_COMMAND, main);
			phone.waitFor("the game's end", 5000, () -> (Boolean) Phone.get(phone.screen, "exiting"));
			phone.waitFor("the emulator's launcher", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		} finally {
			phone.stop();
		}
	}
}
